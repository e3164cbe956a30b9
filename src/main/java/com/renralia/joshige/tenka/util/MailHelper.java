/*
 * Turns a mailto: link into an ACTION_SENDTO intent and starts it with this helper's context.
 * subject= and body= query parameters are moved into the subject and text extras. startMail does
 * nothing for links that do not start with mailto:.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailHelper {
	public static final String MAIL_REQUEST = "mailto:";
	public static final String MAIL_PARAM_SUBJECT = "subject=";
	public static final String MAIL_PARAM_BODY = "body=";

	Context mContext;

	public MailHelper(Context context) {
		mContext = context;
	}

	public boolean checkMailUrl(String linkUrl) {
		return linkUrl.startsWith(MAIL_REQUEST);
	}

	public void startMail(String linkUrl) {
		if (linkUrl.startsWith(MAIL_REQUEST)) {
			String subject = "";
			String body = "";
			String toAddress = linkUrl;

			// Example: "mailto:x?subject=Hi&body=Yo" gives the address "mailto:x", subject "Hi"
			// and body "Yo". Values are copied as written, with no URL decoding.
			if (-1 != linkUrl.indexOf('?')) {
				toAddress = linkUrl.substring(0, linkUrl.indexOf('?'));
				String separater = linkUrl.substring(linkUrl.indexOf('?') + 1);
				if (-1 != separater.indexOf('&')) {
					String[] parameters = separater.split("&");
					for(int i = 0; i < parameters.length; i++){
						if(parameters[i].startsWith(MAIL_PARAM_SUBJECT)){
							subject = parameters[i].substring(MAIL_PARAM_SUBJECT.length());
						} else if (parameters[i].startsWith(MAIL_PARAM_BODY)) {
							body = parameters[i].substring(MAIL_PARAM_BODY.length());
						}
					}
				} else {
					if (separater.startsWith(MAIL_PARAM_SUBJECT)) {
						subject = separater.substring(MAIL_PARAM_SUBJECT.length());
					} else if (separater.startsWith(MAIL_PARAM_BODY)) {
						body = separater.substring(MAIL_PARAM_BODY.length());
					}
				}
			}

			Uri uri = Uri.parse(toAddress);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			// Both extras are set even when no matching parameter was found, leaving them as empty
			// strings.
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			mContext.startActivity(intent);
		}

	}
}
