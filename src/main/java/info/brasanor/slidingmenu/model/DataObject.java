/*
 * Mutable bean of three strings set in the constructor; the setters replace them one at a time and
 * nothing is checked, so null values pass through.
 */
package info.brasanor.slidingmenu.model;

/**
 * One row of the reprint list: id, name and description.
 */
public class DataObject {
    private String id;
    private String name;
    private String description;

    public DataObject(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
