package adapter;

/**
 * One membership plan: its product id (Week, Month, Year; Weekly, Monthly, Yearly renew), name and
 * price.
 */
public class PlanItem {
    public String product;
    public String name;
    public String price;

    public PlanItem(String product, String name, String price) {
        this.product = product;
        this.name = name;
        this.price = price;
    }

    /**
     * Selection matches on this id, and App.isRenewalPlan reads its ending.
     */
    public String getProduct() {
        return product;
    }
}
