/*
 * Holds an email address and its status text, both empty until assigned, with getters only.
 */
package com.lannorio.android.models.settings;

public class GetEmail {

   String emailAddress = "";
   String emailAddressStatus = "";

   public GetEmail() {
   }

   public String getEmailAddressStatus() {
      return emailAddressStatus;
   }

   public String getEmailAddress() {
      return emailAddress;
   }
}
