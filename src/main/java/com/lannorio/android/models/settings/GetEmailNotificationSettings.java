/*
 * Holds a code string and email notification preferences, read through getters only. The
 * preferences are text flags starting as "no", except newMatches, an Integer starting at 0.
 */
package com.lannorio.android.models.settings;

public class GetEmailNotificationSettings {

   String code = "";
   String newMessages = "no";
   String dailyAlerts = "no";
   /**
    * An Integer rather than a text flag, so its default is 0 and not "no".
    */
   Integer newMatches = 0;
   String newsLetter = "no";
   String partners = "no";
   String events = "no";
   String contactAccepted = "no";
   String newLikes = "no";

   public GetEmailNotificationSettings() {
   }

   public String getCode() {
      return code;
   }

   public String getNewMessages() {
      return newMessages;
   }

   public String getDailyAlerts() {
      return dailyAlerts;
   }

   public Integer getNewMatches() {
      return newMatches;
   }

   public String getNewsLetter() {
      return newsLetter;
   }

   public String getPartners() {
      return partners;
   }

   public String getEvents() {
      return events;
   }

   public String getContactAccepted() {
      return contactAccepted;
   }

   public String getNewLikes() {
      return newLikes;
   }
}
