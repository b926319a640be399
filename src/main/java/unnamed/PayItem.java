package unnamed;

/**
 * One row of productTable: price in yuan, SMS count, fee code, product code, item number,
 * activation flag and the text shown before paying.
 */
final class PayItem {
    String description;
    String requestKey;
    String feeCode;
    String productCode;
    int smsCount;

    PayItem(String[] row) {
        requestKey = row[0];
        smsCount = Integer.parseInt(row[1]);
        feeCode = row[2];
        productCode = row[3];
        description = row[6];
    }
}
