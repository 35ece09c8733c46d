/*
 * Carries only a code string, empty until assigned, read through getCode.
 */
package com.lannorio.android.models.settings;

public class ResendEmail {

   String code = "";

   public ResendEmail() {
   }

   public String getCode() {
      return code;
   }


}
