/*
 * Key names for a report event's note and attachment fields.
 */
package com.velvivex.itofoo.eventparse;

public class Report {

	public static final String EVENT_EVENT_NOTE = "note";
	public static final String EVENT_EVENT_ATTACHMENTS = "attachments";
}
