/*
 * Response carrying one bank record, with the bank name, account name and card number, on top of
 * the shared status fields.
 */
package com.soldavio.response;

import com.soldavio.model.BaseModule;

public class BankResponse extends BaseResponse {

	public Bank bank;

	public static class Bank extends BaseModule {

		public String user_id;
		public String bank_name;
		public String account_name;
		public String card_number;
		public String created;
	}
}
