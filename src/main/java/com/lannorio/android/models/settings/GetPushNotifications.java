/*
 * Holds six push notification switches as boxed Booleans, each false until assigned and read
 * through a getter; the class has no setters.
 */
package com.lannorio.android.models.settings;

public class GetPushNotifications {

   /**
    * These defaults make an unfilled object read as every switch off.
    */
   Boolean sleepEnabled = false;
   Boolean newLikes = false;
   Boolean offlineMessage = false;
   Boolean newContacts = false;
   Boolean system = false;
   Boolean dailyAlert = false;

   public GetPushNotifications() {
   }

   public Boolean getSleepEnabled() {
      return sleepEnabled;
   }

   public Boolean getNewLikes() {
      return newLikes;
   }

   public Boolean getOfflineMessage() {
      return offlineMessage;
   }

   public Boolean getNewContacts() {
      return newContacts;
   }

   public Boolean getSystem() {
      return system;
   }

   public Boolean getDailyAlert() {
      return dailyAlert;
   }
}
