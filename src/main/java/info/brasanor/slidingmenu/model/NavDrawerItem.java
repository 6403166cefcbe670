/*
 * Read-only drawer entry: the constructor sets a title and an icon resource id. The count stays
 * "0" and the counter stays hidden, because the class has no setters.
 */
package info.brasanor.slidingmenu.model;

public class NavDrawerItem {

    private String title;
    private int icon;
    private String count = "0";
    private boolean isCounterVisible = false;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getCount() {
        return this.count;
    }

    public boolean getCounterVisibility() {
        return this.isCounterVisible;
    }
}
