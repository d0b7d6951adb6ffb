package companion;

/**
 * A purchasable pack of companion generations, as the server lists it. Price is in fen.
 */
public final class Offer {
    public final String productId;
    /**
     * In fen: 1990 means 19.90 yuan.
     */
    public final int price;

    public Offer(String productId, int price) {
        this.productId = productId;
        this.price = price;
    }
}
