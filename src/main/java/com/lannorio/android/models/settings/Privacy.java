/*
 * Holds five privacy flags as boxed Booleans, each false until assigned, with getters only;
 * GetPrivacySetting creates one of these as its default value.
 */
package com.lannorio.android.models.settings;

public class Privacy {

   Boolean profileHidden = false;
   Boolean underReview = false;
   Boolean autoImageAccess = false;
   Boolean profileInternalOnly = false;
   /**
    * Separate from the seekingMatchOnly flag on UserProfile; nothing shown keeps the two in step.
    */
   Boolean seekingMatchOnly = false;

   public Privacy() {
   }

   public Boolean getProfileHidden() {
      return profileHidden;
   }

   public Boolean getUnderReview() {
      return underReview;
   }

   public Boolean getAutoImageAccess() {
      return autoImageAccess;
   }

   public Boolean getProfileInternalOnly() {
      return profileInternalOnly;
   }

   public Boolean getSeekingMatchOnly() {
      return seekingMatchOnly;
   }
}
