package info.brasanor.slidingmenu.model;

/**
 * One line of the local stock: operator, price, pin status and how many pins have them.
 */
public class PinsStockData {
    public String OpName;
    public String Price;
    public String Status;
    public String quantity;

    public PinsStockData(String OpName, String Price, String Status, String quantity) {
        this.OpName = OpName;
        this.Price = Price;
        this.Status = Status;
        this.quantity = quantity;
    }
}
