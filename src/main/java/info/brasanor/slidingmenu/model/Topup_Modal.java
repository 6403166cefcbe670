package info.brasanor.slidingmenu.model;

/**
 * One recent top-up record as listed by WalletStatementAdapter.
 */
public class Topup_Modal {
    public String creted;
    public String mobile;
    public String amount;
    public String status;
}
