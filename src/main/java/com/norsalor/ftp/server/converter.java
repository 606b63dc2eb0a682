/*
 * Converts a users.dat text file of tagged user records into a list of Properties, one per user.
 * get_users loads the file into the shared user_data field and, for the older long-tag format,
 * rewrites the tags in memory to the short *XX: form. import_users cuts user_data down to one
 * *US:...*UE: block at a time. set_rest_of_user_info then fills the many instance fields, and
 * change_user_string_to_prop copies them into a Properties entry. All state between those steps
 * lives in instance fields, so the calls must run in that order for each user. encode_pass and
 * decode_pass are a reversible character shift.
 */
package com.norsalor.ftp.server;

import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * All parse state is kept in instance fields, so one instance handles one import at a time. Each
 * user's values overwrite the previous user's before they are copied out.
 */
class converter {

	/**
	 * Shifts each char up by the password length, its index and 13, and wraps values above 127
	 * down by 106. For "ab" (length 2), 'a' 97 becomes 112 'p' and 'b' 98 becomes 114 'r', giving
	 * "pr".
	 */
	public String encode_pass(String the_raw_password) {
		// encrypts a password
		String temp_pass = the_raw_password;
		int parse_loc = 0;
		int the_char = 0;
		String part1 = "";
		String part2 = "";
		// The length added is the original length. Each step swaps one char for one char, so
		// temp_pass keeps that length and every index stays valid.
		for (parse_loc = 0; parse_loc < the_raw_password.length(); parse_loc++) {
			// first, scramble the char (add pwd len, position and 13)
			the_char = temp_pass.charAt(parse_loc) + the_raw_password.length() + parse_loc + 13;
			// subtract a 106 offset if value > max_printable_ascii_value
			if (the_char > 127) {
				// Example of the wrap: 'z' 122 in a 5-char password at index 0 gives 122+5+0+13 =
				// 140, and 140-106 = 34, a double quote.
				the_char = the_char - 106;
			}
			// now replace the current char in place
			part1 = "";
			if (parse_loc != 0) {
				part1 = temp_pass.substring(0, parse_loc);
			}
			part2 = temp_pass.substring(parse_loc + 1, temp_pass.length());
			// Rebuilds the string with only index parse_loc changed. The chars after it are still
			// the unshifted input, which later passes read.
			temp_pass = part1 + (char) the_char + part2;
		}
		return temp_pass;
	}

	/**
	 * Undoes encode_pass by subtracting the same length, index and 13, and adds 106 back when the
	 * result drops below 32 (0x20). Tracing "pr": 112-2-0-13 = 97 'a' and 114-2-1-13 = 98 'b'.
	 */
	public String decode_pass(String the_encoded_password) {
		// decrypts a password
		String temp_pass = the_encoded_password;
		int parse_loc = 0;
		int the_char = 0;
		String part1 = "";
		String part2 = "";
		// Both directions shift by the whole string's length, so an encoded string must be decoded
		// whole. Decoding a prefix or a padded string shifts every char by a different amount.
		for (parse_loc = 0; parse_loc < the_encoded_password.length(); parse_loc++) {
			// first, unscramble the char (subtract pwd len, position and 13)
			the_char = temp_pass.charAt(parse_loc) - the_encoded_password.length() - parse_loc - 13;
			// add a 106 offset if value < min_printable_ascii_value
			if (the_char < 0x20) {
				// Reverses the wrap: a double quote 34 at index 0 of a 5-char string gives
				// 34-5-0-13 = 16, which is below 32, and 16+106 = 122 'z'.
				the_char = the_char + 106;
			}
			// now replace the current char in place
			part1 = "";
			if (parse_loc != 0) {
				part1 = temp_pass.substring(0, parse_loc);
			}
			part2 = temp_pass.substring(parse_loc + 1, temp_pass.length());
			temp_pass = part1 + (char) the_char + part2;
		}
		return temp_pass;
	}

	/**
	 * Reads the fields that set_rest_of_user_info leaves, so it must run after that call for the
	 * same user. The inner Properties holds settings as strings, with booleans as "1" or "0" and
	 * the byte counters through String.valueOf. The outer one pairs it under "data" with the user
	 * name under "name".
	 */
	public void change_user_string_to_prop(Vector listing) {
		// Converts the current user fields to a Properties entry
		// and appends it to listing
		Properties set_name = new Properties();
		set_name.put("username", username_text);
		set_name.put("password", password_text);
		set_name.put("root_dir", root_directory_text);
		set_name.put("permissions", access_flags_text);
		set_name.put("type", "USER");
		set_name.put("max_logins", max_logins_text);
		set_name.put("max_logins_ip", max_logins_ip_text);
		set_name.put("max_login_time", max_login_time_text);
		set_name.put("max_idle_time", max_idle_time_text);
		set_name.put("speed_limit_upload", speed_limit_upload_text);
		set_name.put("speed_limit_download", speed_limit_download_text);
		set_name.put("ratio", ratio_text);
		set_name.put("account_expire", account_expire_text);
		set_name.put("user_bytes_sent", String.valueOf(user_bytes_sent));
		set_name.put("user_bytes_received", String.valueOf(user_bytes_received));
		set_name.put("ratio_field_permanent", ratio_field_permanent ? "1" : "0");
		set_name.put("account_expire_delete", account_expire_delete ? "1" : "0");
		set_name.put("max_download_amount", max_download_amount_text);
		set_name.put("welcome_message", welcome_message_text);
		set_name.put("day_of_week_allow", day_of_week_allow_text);
		set_name.put("ip_list", ip_list_text);
		set_name.put("time_restrictions", time_text);
		set_name.put("admin", admin_text);
		set_name.put("macb_on", macb_on_text);
		set_name.put("partial_download", partial_download_text);
		set_name.put("site", edit_site_text);
		// Every entry gets inherit_dirs "0" and a fresh empty Vector under dirs; no directory data
		// is read from the file here.
		set_name.put("inherit_dirs", "0");
		set_name.put("dirs", new Vector());
		Properties the_user = new Properties();
		the_user.put("data", set_name);
		the_user.put("name", username_text);
		// Appends rather than replaces, so repeated calls build one list in file order.
		listing.addElement(the_user);
	}

	/**
	 * Returns one Properties per *US: block, in file order. A file with no *US: tag, including an
	 * empty or missing one, gives an empty Vector.
	 */
	public Vector import_users() {
		Vector return_vec = new Vector();
		int temp_loc = 0;
		int start_loc = 0;
		int end_loc = 0;
		String user_data_override = "";
		boolean group_item = false;
		while (true) {
			// Reloads the whole file on each pass because the block cut below replaces user_data
			// with one user's text. Without the reload, the next indexOf would search that
			// fragment with an offset taken from the full text.
			get_users();
			start_loc = user_data.indexOf("*US:", start_loc);
			if (start_loc < 0) {
				break;
			}
			// Skips the four chars of "*US:". The user name runs from here to the next ':', so
			// "*US:bob:" gives "bob".
			start_loc = start_loc + 4;
			// Every *US: needs a later *UE:; if none follows, end_loc is -1 and the substring
			// below throws.
			end_loc = user_data.indexOf("*UE:", start_loc);
			username_text = user_data.substring(start_loc, user_data.indexOf(":", start_loc));
			// Searches from the block start, so it takes the first *P: at or after this user's
			// name. The value is copied as stored, without decode_pass. If no *P: follows,
			// password_text keeps the previous user's value.
			temp_loc = user_data.indexOf("*P:", start_loc);
			if (temp_loc >= 0) {
				temp_loc = temp_loc + 3;
				password_text = user_data.substring(temp_loc, user_data.indexOf(":", temp_loc));
			}

			// Narrows user_data to this user's fields. set_rest_of_user_info starts its searches
			// at index 0, so it then finds only this block's tags.
			user_data = user_data.substring(start_loc, user_data.indexOf("*UE:", start_loc));
			// An empty override string makes every G- search return -1. Each field then takes the
			// value from the user's own tags or the group default.
			set_rest_of_user_info(group_item, user_data_override);
			change_user_string_to_prop(return_vec);
			// end_loc indexes the full text, which get_users restores at the top of the next pass,
			// so the next *US: search starts at this block's *UE:.
			start_loc = end_loc;
		}
		return return_vec;
	}

	/**
	 * Resolves each field in two steps. It reads a G- prefixed override from user_data2 into the
	 * plain field and the unprefixed tag from user_data into the _group field. At the end it
	 * copies the group value into every field whose override flag stayed false.
	 */
	public void set_rest_of_user_info(boolean group_item, String user_data2) {
		int temp_loc = 0;
		// If *RD: is missing, indexOf gives -1 and reading starts at index 3. The value ends at
		// the first "::" after it and is trimmed, so "*RD: /home/bob ::" gives "/home/bob".
		temp_loc = user_data.indexOf("*RD:") + 4;
		root_directory_text = user_data.substring(temp_loc, user_data.indexOf("::", temp_loc)).trim();
		access_flags_list_override = false;
		// Here, and for G-*ML: and G-*MLI:, only a match past index 0 counts; the other override
		// searches accept index 0.
		temp_loc = user_data2.indexOf("G-*SA:");
		if (temp_loc > 0) {
			temp_loc += 6;
			access_flags_text = user_data2.substring(temp_loc, user_data2.indexOf("*EA:", temp_loc)).trim();
			access_flags_list_override = true;
		}
		temp_loc = user_data.indexOf("*SA:") + 4;
		// The access flags are the trimmed text between *SA: and the next *EA:. A block without
		// *SA: starts reading at index 3, as with *RD:.
		access_flags_text_group = user_data.substring(temp_loc, user_data.indexOf("*EA:", temp_loc)).trim();
		max_logins_override = false;
		temp_loc = user_data2.indexOf("G-*ML:");
		// Preset before the search: if the override tag is found but its number fails to parse,
		// the flag is still set and this -1 is kept instead of the group value.
		max_logins_text = "-1";
		if (temp_loc > 0) {
			temp_loc += 6;
			try {
				// Parsing and reprinting normalises the value, so "007" becomes "7". Text such as
				// " 5" or "abc" throws, the catch drops it, and the preset stays.
				max_logins_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			max_logins_override = true;
		}
		temp_loc = user_data.indexOf("*ML:");
		// Group default used when the block has no *ML: tag or its number does not parse.
		max_logins_text_group = "-1";
		if (temp_loc >= 0) {
			temp_loc += 4;
			try {
				max_logins_text_group = String.valueOf(Integer
						.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc))).intValue());
			} catch (Exception e) {
			}
		}
		max_logins_ip_override = false;
		temp_loc = user_data2.indexOf("G-*MLI:");
		max_logins_ip_text = "0";
		if (temp_loc > 0) {
			temp_loc += 7;
			try {
				max_logins_ip_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			max_logins_ip_override = true;
		}
		temp_loc = user_data.indexOf("*MLI:");
		max_logins_ip_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				max_logins_ip_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		max_login_time_override = false;
		temp_loc = user_data2.indexOf("G-*MLT:");
		max_login_time_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 7;
			try {
				max_login_time_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			max_login_time_override = true;
		}
		temp_loc = user_data.indexOf("*MLT:");
		max_login_time_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				max_login_time_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		max_idle_time_override = false;
		temp_loc = user_data2.indexOf("G-*MIT:");
		// The override preset (-1) and the group default (0) differ here. A G-*MIT: tag with a bad
		// number gives -1, while a missing tag falls back to the block's value or 0.
		max_idle_time_text = "-1";
		if (temp_loc >= 0) {
			temp_loc += 7;
			try {
				max_idle_time_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			max_idle_time_override = true;
		}
		temp_loc = user_data.indexOf("*MIT:");
		max_idle_time_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				max_idle_time_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		speed_limit_upload_override = false;
		temp_loc = user_data2.indexOf("G-*BI:");
		// Upload limit follows the same split: override preset -1, group default 0.
		speed_limit_upload_text = "-1";
		if (temp_loc >= 0) {
			temp_loc += 6;
			try {
				speed_limit_upload_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			speed_limit_upload_override = true;
		}
		temp_loc = user_data.indexOf("*BI:");
		speed_limit_upload_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 4;
			try {
				speed_limit_upload_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		speed_limit_download_override = false;
		temp_loc = user_data2.indexOf("G-*BO:");
		speed_limit_download_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 6;
			try {
				speed_limit_download_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			speed_limit_download_override = true;
		}
		temp_loc = user_data.indexOf("*BO:");
		speed_limit_download_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 4;
			try {
				speed_limit_download_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		ratio_override = false;
		ratio_field_permanent = false;
		temp_loc = user_data2.indexOf("G-*R:");
		if (temp_loc >= 0) {
			temp_loc += 5;
			// The char after the value's closing ':' marks a permanent ratio, so "G-*R:3:P:" gives
			// ratio 3, permanent. If that ':' ends the string, charAt throws, and nothing here
			// catches it.
			if (user_data2.charAt(user_data2.indexOf(":", temp_loc) + 1) == 'P') {
				ratio_field_permanent = true;
			} else {
				ratio_field_permanent = false;
			}
			ratio_text = "0";
			try {
				ratio_text = String.valueOf(Integer
						.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc))).intValue());
			} catch (Exception e) {
			}
			ratio_override = true;
		}
		temp_loc = user_data.indexOf("*R:");
		ratio_field_permanent_group = false;
		ratio_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 3;
			if (user_data.charAt(user_data.indexOf(":", temp_loc) + 1) == 'P') {
				ratio_field_permanent_group = true;
			} else {
				ratio_field_permanent_group = false;
			}
			ratio_text_group = "0";
			try {
				ratio_text_group = String.valueOf(Integer
						.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc))).intValue());
			} catch (Exception e) {
			}
		}
		// The byte counters are read only when the override or the block marks the ratio
		// permanent; otherwise both reset to 0. This test uses the override's permanent flag
		// before the merge below can replace it with the group one.
		if ((ratio_field_permanent == false) && (ratio_field_permanent_group == false)) {
			user_bytes_sent = 0L;
			user_bytes_received = 0L;
		} else {
			temp_loc = user_data.indexOf("*BS:");
			if (temp_loc >= 0) {
				temp_loc += 4;
				// Long.valueOf is outside any try, so a malformed *BS: or *BR: value throws out of
				// the method. A missing tag leaves the previous user's count in the field.
				user_bytes_sent = Long
						.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc))).longValue();
			}
			temp_loc = user_data.indexOf("*BR:");
			if (temp_loc >= 0) {
				temp_loc += 4;
				user_bytes_received = Long
						.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc))).longValue();
			}
		}
		account_expire_override = false;
		account_expire_delete = false;
		temp_loc = user_data2.indexOf("G-*AE:");
		if (temp_loc >= 0) {
			temp_loc += 6;
			// A 'D' after the expiry value sets the delete flag, and any other char clears it. So
			// "*AE:9223372036854775807:K:" gives the largest long with delete off.
			if (user_data2.charAt(user_data2.indexOf(":", temp_loc) + 1) == 'D') {
				account_expire_delete = true;
			} else {
				account_expire_delete = false;
			}
			account_expire_text = "0";
			try {
				// Parsed as a long, unlike most fields, so values past the int range such as
				// Long.MAX_VALUE survive the round trip.
				account_expire_text = String.valueOf(Long
						.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc))).longValue());
			} catch (Exception e) {
			}
			account_expire_override = true;
		}
		temp_loc = user_data.indexOf("*AE:");
		account_expire_delete_group = false;
		account_expire_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 4;
			if (user_data.charAt(user_data.indexOf(":", temp_loc) + 1) == 'D') {
				account_expire_delete_group = true;
			} else {
				account_expire_delete_group = false;
			}
			account_expire_text_group = "0";
			try {
				account_expire_text_group = String.valueOf(Long
						.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc))).longValue());
			} catch (Exception e) {
			}
		}
		max_download_amount_override = false;
		temp_loc = user_data2.indexOf("G-*MDA:");
		max_download_amount_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 7;
			try {
				max_download_amount_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			max_download_amount_override = true;
		}
		temp_loc = user_data.indexOf("*MDA:");
		max_download_amount_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				max_download_amount_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		ip_list_override = false;
		temp_loc = user_data2.indexOf("G-*IRS:");
		if (temp_loc >= 0) {
			temp_loc += 7;
			// The end tag is searched from index 0, not temp_loc, so the first *IRE: in the string
			// must follow the start tag or substring throws.
			ip_list_text = user_data2.substring(temp_loc, user_data2.indexOf("*IRE:")).trim();
			ip_list_override = true;
		}
		temp_loc = user_data.indexOf("*IRS:");
		// Default when the block has no *IRS: tag. The same pattern below falls back to
		// "A0:00,23:59" for times and "1234567" for days.
		ip_list_text_group = "A0.0.0.0,255.255.255.255";
		if (temp_loc >= 0) {
			temp_loc += 5;
			ip_list_text_group = user_data.substring(temp_loc, user_data.indexOf("*IRE:")).trim();
		}
		time_override = false;
		temp_loc = user_data2.indexOf("G-*TRS:");
		if (temp_loc >= 0) {
			temp_loc += 7;
			time_text = user_data2.substring(temp_loc, user_data2.indexOf("*TRE:")).trim();
			time_override = true;
		}
		temp_loc = user_data.indexOf("*TRS:");
		time_text_group = "A0:00,23:59";
		if (temp_loc >= 0) {
			temp_loc += 5;
			time_text_group = user_data.substring(temp_loc, user_data.indexOf("*TRE:")).trim();
		}
		welcome_message_override = false;
		temp_loc = user_data2.indexOf("G-*WMS:");
		if (temp_loc >= 0) {
			temp_loc += 7;
			welcome_message_text = user_data2.substring(temp_loc, user_data2.indexOf("*WME:")).trim();
			welcome_message_override = true;
		}
		temp_loc = user_data.indexOf("*WMS:");
		welcome_message_text_group = "";
		if (temp_loc >= 0) {
			temp_loc += 5;
			welcome_message_text_group = user_data.substring(temp_loc, user_data.indexOf("*WME:")).trim();
		}
		day_of_week_allow_override = false;
		temp_loc = user_data2.indexOf("G-*DA:");
		if (temp_loc >= 0) {
			temp_loc += 6;
			// The day list runs to the next ':' and is trimmed, with no numeric check.
			day_of_week_allow_text = user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)).trim();
			day_of_week_allow_override = true;
		}
		temp_loc = user_data.indexOf("*DA:");
		day_of_week_allow_text_group = "1234567";
		if (temp_loc >= 0) {
			temp_loc += 4;
			day_of_week_allow_text_group = user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)).trim();
		}
		admin_override = false;
		temp_loc = user_data2.indexOf("G-*A:");
		admin_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				admin_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			admin_override = true;
		}
		temp_loc = user_data.indexOf("*A:");
		admin_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 3;
			try {
				admin_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		partial_download_override = false;
		temp_loc = user_data2.indexOf("G-*PD:");
		partial_download_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 6;
			try {
				partial_download_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			partial_download_override = true;
		}
		temp_loc = user_data.indexOf("*PD:");
		partial_download_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 4;
			try {
				partial_download_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		auto_delete_override = false;
		temp_loc = user_data2.indexOf("G-*AD:");
		// Both the override preset and the group default are "1", so a block without *AD: resolves
		// to "1".
		auto_delete_text = "1";
		if (temp_loc >= 0) {
			temp_loc += 6;
			try {
				auto_delete_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			auto_delete_override = true;
		}
		temp_loc = user_data.indexOf("*AD:");
		auto_delete_text_group = "1";
		if (temp_loc >= 0) {
			temp_loc += 4;
			try {
				auto_delete_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		macb_on_override = false;
		temp_loc = user_data2.indexOf("G-*M:");
		// The MACB value is kept as raw text up to the next ':', not parsed, so "01" stays "01".
		// The override preset "00" and the group default "0" differ.
		macb_on_text = "00";
		if (temp_loc >= 0) {
			temp_loc += 5;
			macb_on_text = user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc));
			macb_on_override = true;
		}
		temp_loc = user_data.indexOf("*M:");
		macb_on_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 3;
			macb_on_text_group = user_data.substring(temp_loc, user_data.indexOf(":", temp_loc));
		}
		edit_site_override = false;
		edit_site_text = "";
		temp_loc = user_data2.indexOf("G-*S:");
		if (temp_loc >= 0) {
			temp_loc += 5;
			// Site commands end at the next carriage return instead of ':', so the value may
			// contain colons. With no '\r' after the tag, indexOf gives -1 and substring throws.
			edit_site_text = user_data2.substring(temp_loc, user_data2.indexOf("\r", temp_loc));
			edit_site_override = true;
		}
		temp_loc = user_data.indexOf("*S:");
		edit_site_text_group = "";
		if (temp_loc >= 0) {
			temp_loc += 3;
			edit_site_text_group = user_data.substring(temp_loc, user_data.indexOf("\r", temp_loc));
		}
		user_version_override = false;
		temp_loc = user_data2.indexOf("G-*V:");
		user_version_text = "0";
		if (temp_loc >= 0) {
			temp_loc += 5;
			try {
				user_version_text = String
						.valueOf(Integer.valueOf(user_data2.substring(temp_loc, user_data2.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
			user_version_override = true;
		}
		temp_loc = user_data.indexOf("*V:");
		user_version_text_group = "0";
		if (temp_loc >= 0) {
			temp_loc += 3;
			try {
				user_version_text_group = String
						.valueOf(Integer.valueOf(user_data.substring(temp_loc, user_data.indexOf(":", temp_loc)))
								.intValue());
			} catch (Exception e) {
			}
		}
		// Merge step: each field whose override tag was absent takes the group value read above.
		// Ratio and account expiry also carry their flag along.
		if (access_flags_list_override == false) {
			access_flags_text = access_flags_text_group;
		}
		if (max_logins_override == false) {
			max_logins_text = max_logins_text_group;
		}
		if (max_logins_ip_override == false) {
			max_logins_ip_text = max_logins_ip_text_group;
		}
		if (max_login_time_override == false) {
			max_login_time_text = max_login_time_text_group;
		}
		if (max_idle_time_override == false) {
			max_idle_time_text = max_idle_time_text_group;
		}
		if (speed_limit_upload_override == false) {
			speed_limit_upload_text = speed_limit_upload_text_group;
		}
		if (speed_limit_download_override == false) {
			speed_limit_download_text = speed_limit_download_text_group;
		}
		// ratio_field_permanent is replaced only here, after the byte-counter decision above has
		// already used the override's value.
		if (ratio_override == false) {
			ratio_text = ratio_text_group;
			ratio_field_permanent = ratio_field_permanent_group;
		}
		if (account_expire_override == false) {
			account_expire_text = account_expire_text_group;
			account_expire_delete = account_expire_delete_group;
		}
		if (max_download_amount_override == false) {
			max_download_amount_text = max_download_amount_text_group;
		}
		if (ip_list_override == false) {
			ip_list_text = ip_list_text_group;
		}
		if (time_override == false) {
			time_text = time_text_group;
		}
		if (welcome_message_override == false) {
			welcome_message_text = welcome_message_text_group;
		}
		if (day_of_week_allow_override == false) {
			day_of_week_allow_text = day_of_week_allow_text_group;
		}
		if (admin_override == false) {
			admin_text = admin_text_group;
		}
		if (macb_on_override == false) {
			macb_on_text = macb_on_text_group;
		}
		if (edit_site_override == false) {
			edit_site_text = edit_site_text_group;
		}
		if (user_version_override == false) {
			user_version_text = user_version_text_group;
		}
		if (partial_download_override == false) {
			partial_download_text = partial_download_text_group;
		}
		if (auto_delete_override == false) {
			auto_delete_text = auto_delete_text_group;
		}
	}

	/**
	 * Reads users.dat from the current working directory into user_data and drops the file's last
	 * byte. The bytes become text in the platform default charset.
	 */
	public void get_all_users()
			throws Exception {
		try {
			RandomAccessFile user_is = new RandomAccessFile("users.dat", "r");
			int user_data_len = (int) user_is.length();
			byte[] temp_array = new byte[user_data_len];
			user_is.read(temp_array, 0, user_data_len - 1);
			user_is.close();
			user_data = new String(temp_array, 0, user_data_len - 1);
		} catch (Exception e) {
			// pass interruptions on to the caller
			if (String.valueOf(e).indexOf("Interrupted") >= 0) {
				// Only exceptions whose text contains "Interrupted" are rethrown. Others, such as
				// a missing file, are swallowed and user_data keeps whatever it held before.
				throw e;
			}
		}
	}

	public void get_users() {
		// loads the users.dat file from disk into the user_data string
		try {
			// Every exception from the load is swallowed here, including the rethrown
			// interruptions.
			get_all_users();
		} catch (Exception e) {
		}
		if (user_data.length() == 0) {
			// An empty load is replaced by three CRLFs, so the later searches find no *US: tag and
			// import_users returns an empty list.
			user_data = CRLF + CRLF + CRLF;
		}
		// check if it's an old User.dat file and update it to 2.0 version
		// syntax now
		if (user_data.indexOf("USER:") >= 0) {
			// Any "USER:" marks the old long-tag format, and showMessageDialog blocks until it is
			// closed. The rewrite happens in memory only and nothing is written back here. Each
			// load therefore repeats it, and import_users loads once per user plus once more.
			JOptionPane.showMessageDialog(null, "Updating 'user.dat' file to 2.0 version first...  Please wait...",
					"Alert", JOptionPane.ERROR_MESSAGE);
			// END_USER: is replaced before USER:, and END_GROUP: before GROUP:. The shorter tag
			// ends the longer one, so replacing it first would leave "END_*US:".
			user_data = replace_str(user_data, "END_USER:", "*UE:");
			user_data = replace_str(user_data, "USER:", "*US:");
			user_data = replace_str(user_data, "END_GROUP:", "*GE:");
			user_data = replace_str(user_data, "GROUP:", "*GS:");
			user_data = replace_str(user_data, "EPASS:", "*P:");
			user_data = replace_str(user_data, "ROOT_DIR:", "*RD:");
			user_data = replace_str(user_data, "GROUP_INHERIT:", "*GI:");
			user_data = replace_str(user_data, "START_ACCESS_FLAGS:", "*SA:");
			user_data = replace_str(user_data, "END_ACCESS_FLAGS:", "*EA:");
			user_data = replace_str(user_data, "MAX_LOGIN:", "*ML:");
			user_data = replace_str(user_data, "MAX_LOGINS_IP:", "*MLI:");
			user_data = replace_str(user_data, "MAX_LOGIN_TIME:", "*MLT:");
			user_data = replace_str(user_data, "MAX_IDLE_TIME:", "*MIT:");
			user_data = replace_str(user_data, "SPEED_LIMIT_UP:", "*BI:");
			user_data = replace_str(user_data, "SPEED_LIMIT_DOWN:", "*BO:");
			user_data = replace_str(user_data, "RATIO:", "*R:");
			user_data = replace_str(user_data, "BYTES_SENT:", "*BS:");
			user_data = replace_str(user_data, "BYTES_RECEIVED:", "*BR:");
			user_data = replace_str(user_data, "MAX_DOWNLOAD_AMOUNT:", "*MDA:");
			user_data = replace_str(user_data, "IP_RESTRICTIONS_START:", "*IRS:");
			user_data = replace_str(user_data, "IP_RESTRICTIONS_END:", "*IRE:");
			user_data = replace_str(user_data, "TIME_RESTRICTIONS_START:", "*TRS:");
			user_data = replace_str(user_data, "TIME_RESTRICTIONS_END:", "*TRE:");
			user_data = replace_str(user_data, "WELCOME_MESSAGE_START:", "*WMS:");
			user_data = replace_str(user_data, "WELCOME_MESSAGE_END:", "*WME:");
			user_data = replace_str(user_data, "DAY_OF_WEEK_ALLOW:", "*DA:");
			user_data = replace_str(user_data, "ADMIN:", "*A:");
			user_data = replace_str(user_data, "MACB_ON:", "*M:");
			user_data = replace_str(user_data, "SITE_COMMANDS:", "*S:");
			// Upgrades the version marker and inserts tags for three fields. It adds an expiry of
			// Long.MAX_VALUE with 'K' so the delete flag stays off, plus *PD: and *AD: set to 0.
			user_data = replace_str(user_data, "USER_VERSION:1:", "*V:2:" + CRLF + "*AE:9223372036854775807:K:"
					+ CRLF + "*PD:0:" + CRLF + "*AD:0:");
		}
	}

	/**
	 * Replaces every occurrence of search_data, so replace_str("a-b-c", "-", "+") gives "a+b+c".
	 */
	public String replace_str(String master_string, String search_data, String replace_data) {
		// replaces a string of text within a string
		int start_loc = 0;
		int end_loc = 0;
		// Any exception, such as a null master_string, is caught, and the string is returned as it
		// stands at that point.
		try {
			start_loc = master_string.indexOf(search_data);
			while (start_loc >= 0) {
				end_loc = start_loc + search_data.length();
				master_string = master_string.substring(0, start_loc) + replace_data
						+ master_string.substring(end_loc);
				// The next search starts at start_loc, the beginning of the inserted text, so that
				// text is searched again. None of the replacements in get_users contains its own
				// search string.
				start_loc = master_string.indexOf(search_data, start_loc);
			}
		} catch (Exception e) {
		}
		return (master_string);
	}

	/**
	 * Shared text buffer: it holds the full file after get_users and one user's block after
	 * import_users cuts it. It is public, so other code can read or replace it between calls.
	 */
	public String user_data = "";

	/**
	 * Carried over between users: they change only when a permanent ratio comes with *BS: or *BR:
	 * tags, or reset to 0 when no ratio is permanent.
	 */
	long user_bytes_sent = 0;
	long user_bytes_received = 0;

	String CRLF = "\r\n";
	DefaultListModel user_list_model = new DefaultListModel(); // user list
	DefaultListModel group_list_model = new DefaultListModel(); // group list
	DefaultListModel access_flags_list_model = new DefaultListModel(); // access flags list
	/**
	 * Resolved per-user values written by set_rest_of_user_info and read by
	 * change_user_string_to_prop; numbers are held as strings.
	 */
	String username_text = "";
	String password_text = "";
	String root_directory_text = "";
	String access_flags_text = "";
	String max_logins_text = "";
	String max_logins_ip_text = "";
	String max_login_time_text = "";
	String max_idle_time_text = "";
	String speed_limit_upload_text = "";
	String speed_limit_download_text = "";
	String ratio_text = "0";
	String account_expire_text = "0";
	String max_download_amount_text = "";
	String ip_list_text = "";
	String time_text = "";
	String welcome_message_text = "";
	String day_of_week_allow_text = "";
	String admin_text = "";
	String macb_on_text = "00";
	String user_version_text = "1";
	String edit_site_text = "";
	String partial_download_text = "0";
	String auto_delete_text = "1";

	// for inherit_from_group support
	String access_flags_text_group = "";
	/**
	 * Each _group field holds the value from the block's unprefixed tag, or its default, and is
	 * used when the matching override flag is false.
	 */
	String max_logins_text_group = "";
	String max_logins_ip_text_group = "";
	String max_login_time_text_group = "";
	String max_idle_time_text_group = "";
	String speed_limit_upload_text_group = "";
	String speed_limit_download_text_group = "";
	String ratio_text_group = "";
	String account_expire_text_group = "";
	String max_download_amount_text_group = "";
	String ip_list_text_group = "";
	String time_text_group = "";
	String welcome_message_text_group = "";
	String day_of_week_allow_text_group = "";
	String admin_text_group = "";
	String macb_on_text_group = "00";
	String user_version_text_group = "1";
	String edit_site_text_group = "";
	String partial_download_text_group = "0";
	String auto_delete_text_group = "1";

	// for inherit_from_group support
	boolean access_flags_list_override = false;
	/**
	 * Each flag is true when a G- override tag for that field was found in user_data2, even if its
	 * number failed to parse.
	 */
	boolean max_logins_override = false;
	boolean max_logins_ip_override = false;
	boolean max_login_time_override = false;
	boolean max_idle_time_override = false;
	boolean speed_limit_upload_override = false;
	boolean speed_limit_download_override = false;
	boolean max_download_amount_override = false;
	boolean ratio_override = false;
	boolean account_expire_override = false;
	/**
	 * These four hold the permanent-ratio and delete-on-expiry settings, not override markers. The
	 * merge copies the _group value into each when its override is absent.
	 */
	boolean ratio_field_permanent = false;
	boolean ratio_field_permanent_group = false;
	boolean account_expire_delete = false;
	boolean account_expire_delete_group = false;
	boolean ip_list_override = false;
	boolean time_override = false;
	boolean welcome_message_override = false;
	boolean day_of_week_allow_override = false;
	boolean admin_override = false;
	boolean macb_on_override = false;
	boolean edit_site_override = false;
	boolean user_version_override = false;
	boolean partial_download_override = false;
	boolean auto_delete_override = false;
}
