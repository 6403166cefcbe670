package info.brasanor.slidingmenu.model;

/**
 * One denomination of the selected operator in the voucher cart: its name, price and image, and
 * how many of it are in the cart.
 */
public class OperatorDenomiData {
    public String OpName;
    public String Price;
    public String Imageurl;
    public int CartQuantity = 0;
    public float CartAmount = 0;

    public OperatorDenomiData(String OpName, String Price, String Imageurl) {
        this.OpName = OpName;
        this.Price = Price;
        this.Imageurl = Imageurl;
    }
}
