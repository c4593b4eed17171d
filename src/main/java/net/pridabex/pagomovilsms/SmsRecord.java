/*
 * Immutable record built from a string array; id, balance and status are parsed to numbers while
 * amount, date and the other fields stay text.
 */
package net.pridabex.pagomovilsms;

class SmsRecord {

  private final String date;
  private final String bank;
  private final String phone;
  private final String amount;
  private final String reference;
  private final String body;

  private final long id;
  private final double balance;
  private final int status;

  /**
   * fields needs at least nine entries in the order id, bank, phone, amount, reference, date,
   * balance, body, status; non-numeric text at index 0, 6 or 8 makes the parse throw
   * NumberFormatException.
   */
  SmsRecord(String[] fields) {

    id = Long.parseLong(fields[0]);
    bank = fields[1];
    phone = fields[2];
    amount = fields[3];
    reference = fields[4];
    date = fields[5];
    balance = Double.parseDouble(fields[6]);
    body = fields[7];
    status = Integer.parseInt(fields[8]);
  }

  String getDate() {

    return date;
  }

  String getBank() {

    return bank;
  }

  String getAmount() {

    return amount;
  }

  String getBody() {

    return body;
  }

  long getId() {

    return id;
  }

  double getBalance() {

    return balance;
  }

  String getReference() {

    return reference;
  }

  String getPhone() {

    return phone;
  }

  int getStatus() {

    return status;
  }
}
