/*
 * Validates bank card numbers with the Luhn checksum.
 */
package com.mivavel.gf.utils;

public class BankUtil {

    /**
     * Luhn check of a card number given as digits only. Anything empty or holding another
     * character fails.
     */
    public static boolean checkBankCard(String cardNum) {
        if (cardNum == null || !cardNum.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // For example, with 79927398713 the step works from the right and doubles every second
        // digit (1→2, 8→16→7, 3→6, 2→4, 9→18→9), which sums to 70, so the number is valid.
        for (int i = cardNum.length() - 1; i >= 0; i--) {
            int digit = cardNum.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
