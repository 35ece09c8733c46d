/*
 * Field names and string values expected in web service replies. CODE_FIELD and MESSAGE_FIELD name
 * the reply keys, and the nested Membership and Join classes group the values those keys can
 * carry.
 */
package com.lannorio.android.contants;

public class WebServiceConstants
{

	/**
	 * Keys under which a reply carries its error code and its message.
	 */
	public static String CODE_FIELD = "code";
	public static String MESSAGE_FIELD = "message";

	/**
	 * Holds code values to compare with the code field, message values to compare with the message
	 * field, and the key holding the access token.
	 */
	public static class Membership
	{
		public static String CODE_FORBIDDEN = "Forbidden";
		public static String CODE_BADREQUEST = "BadRequest";
		public static String CODE_INTERNAL_ERROR = "InternalError";
		public static String CODE_INVALID_CREDENTIALS = "InvalidCredentials";

		public static String MESSAGE_ACTIVATE_ACCOUNT = "activate_account";
		public static String MESSAGE_INVALID_SITE = "invalid_site";
		public static String MESSAGE_INVALID_EMAIL = "invalid_email";
		public static String MESSAGE_INVALID_USERNAME = "invalid_username";
		public static String MESSAGE_INVALID_PASSWORD = "invalid_password";
		public static String MESSAGE_PASSWORD_INCORRECT = "password_incorrect";
		public static String MESSAGE_PASSWORD_RESET = "password_reset";
		public static String MESSAGE_MEMBER_DELETED = "member_deleted";
		
        /**
         * Membership and Join both use the value "password_invalid" under different names, so a
         * message with that value alone does not tell which group it belongs to.
         */
        public static String MESSAGE_RESET_PASSWORD_MISMATCH = "password_mismatch";
        public static String MESSAGE_RESET_PASSWORD_INVALID = "password_invalid";

		public static String FIELD_ACCESS_TOKEN = "token";

	}

	/**
	 * Message values for the join replies, compared against the message field.
	 */
	public static class Join
	{
		public static String MESSAGE_EMAIL_ALREADY_EXIST = "email_already_exist";
		public static String MESSAGE_EMAIL_INVALID = "email_invalid";
		public static String MESSAGE_USERNAME_ALREADY_TAKEN = "username_already_taken";
		public static String MESSAGE_USERNAME_INVALID = "username_invalid";
		public static String MESSAGE_PASSWORD_INVALID = "password_invalid";
		
        public static String MESSAGE_SEEKING_INVALID = "seeking_invalid";
        public static String MESSAGE_DOB_INVALID = "dob_invalid";
        public static String MESSAGE_DOB_UNDERAGE = "dob_underage";

	}

}
