/*
 * Pairs a code string with a Privacy object created at construction, so getPrivacy does not return
 * null by default.
 */
package com.lannorio.android.models.settings;

public class GetPrivacySetting {

   String code = "";
   Privacy privacy = new Privacy();

   public GetPrivacySetting() {
   }

   public String getCode() {
      return code;
   }

   public Privacy getPrivacy() {
      return privacy;
   }


}
