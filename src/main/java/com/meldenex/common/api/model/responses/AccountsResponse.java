/*
 * Wraps the parsed account data in a public field set by the constructor.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.AccountData;

public class AccountsResponse extends ResponseBase {

  public AccountData accountData;

  public AccountsResponse(AccountData accountData) {
    this.accountData = accountData;
  }
}
