package billing;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the billing service (not rebuilt): nothing is bought here, so every product answers unpaid. */
public class Billing {
    public static final Set<String> purchases = new HashSet<>();

    public static boolean isPurchased(String product) {
        return purchases.contains(product);
    }
}
