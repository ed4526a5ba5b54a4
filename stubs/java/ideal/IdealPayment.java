package ideal;

/**
 * Plain stand-in for the iDEAL payment provider, an outside billing service that is not rebuilt
 * here. It takes no payment: every order answers unpaid. Only a test's own call to setPaidForTest
 * makes it answer paid.
 */
public class IdealPayment {
    private static boolean paid = false;

    /**
     * For tests only.
     */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /**
     * Pays the order with iDEAL in the given language and answers whether it is paid.
     */
    public static boolean pay(int orderId, int languageId) {
        return paid;
    }
}
