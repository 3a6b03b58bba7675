/*
 * Keeps the client's support state (case queue, account mute rows, one open case with its visible
 * messages, unread count, version cursors and a staff capability snapshot) and rebuilds it from
 * two feeds. applyServerMessage reads tab-separated tagged rows after the marker, while the
 * applyHttpListJson overloads and applyHttpDetailJson pick fields out of hub JSON by substring
 * search rather than a full parser. Both feeds write the same hub, list, mute and detail flags, so
 * the last applied message decides which view the getters describe. maxVersionSeen only grows and
 * becomes the since-version of the next list poll. applyGeneration counts list-affecting applies,
 * so a caller can pass the value it read before a request and have a late HTTP response dropped.
 * Every public method is synchronized on the instance.
 */
package org.alredor.core.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses {@link #MARKER} bridge lines and hub HTTP JSON into support case, mute and detail state.
 */
public final class ClientSupportManager {
	/**
	 * Must be the very first characters of a bridge message; any other text makes
	 * applyServerMessage return false without touching state.
	 */
	public static final String MARKER = "@@support:v1@@";

	/** Minimum bridge protocol whose {@code V} row version cursor may advance {@code maxVersionSeen}. */
	public static final int MIN_CURSOR_PROTOCOL = 2;

	/**
	 * One account mute or appeal row, built from an N bridge row whose columns 1 to 8 map in order
	 * onto these fields; caseId, durationMinutes and muteExpiresAt fall back to 0 when their text
	 * is not a number.
	 */
	public static final class MuteSummary {
		public final String caseUuid;
		public final long caseId;
		public final String appealStatus;
		public final int durationMinutes;
		public final long muteExpiresAt;
		public final String muteType;
		public final String staffName;
		public final String createdAt;

		public MuteSummary(final String caseUuid, final long caseId, final String appealStatus,
				final int durationMinutes, final long muteExpiresAt, final String muteType,
				final String staffName, final String createdAt) {
			this.caseUuid = caseUuid;
			this.caseId = caseId;
			this.appealStatus = appealStatus;
			this.durationMinutes = durationMinutes;
			this.muteExpiresAt = muteExpiresAt;
			this.muteType = muteType;
			this.staffName = staffName;
			this.createdAt = createdAt;
		}
	}

	/**
	 * One row of the support queue, filled from a C bridge row (column 8 equal to "1" marks it
	 * unread) or from a hub JSON case object; uuid is the key used when merging snapshots and
	 * deltas.
	 */
	public static final class CaseSummary {
		public final String uuid;
		public final long id;
		public final String type;
		public final String status;
		public final String priority;
		public final String subject;
		public final String updatedAt;
		public final boolean unread;

		public CaseSummary(final String uuid, final long id, final String type, final String status,
				final String priority, final String subject, final String updatedAt, final boolean unread) {
			this.uuid = uuid;
			this.id = id;
			this.type = type;
			this.status = status;
			this.priority = priority;
			this.subject = subject;
			this.updatedAt = updatedAt;
			this.unread = unread;
		}
	}

	/**
	 * One visible message of the open case, from an M bridge row or from a hub detail message that
	 * is not an internal note.
	 */
	public static final class CaseMessageView {
		public final String senderType;
		public final String senderName;
		public final String createdAt;
		public final String body;

		public CaseMessageView(final String senderType, final String senderName, final String createdAt,
				final String body) {
			this.senderType = senderType;
			this.senderName = senderName;
			this.createdAt = createdAt;
			this.body = body;
		}
	}

	/**
	 * Current queue, resorted by updatedAt descending after every replace or merge.
	 */
	private final List<CaseSummary> cases = new ArrayList<CaseSummary>();
	/**
	 * Replaced wholesale only when the mute section of a bridge message applies; HTTP responses
	 * never touch it.
	 */
	private final List<MuteSummary> mutes = new ArrayList<MuteSummary>();
	/**
	 * Thread of the case in detailUuid; cleared whenever a message closes detail mode.
	 */
	private final List<CaseMessageView> detailMessages = new ArrayList<CaseMessageView>();

	/** When true, non-staff bridge list snapshots merge into the queue instead of replacing it. */
	private boolean protectStaffQueue;

	/**
	 * Set by a V bridge row or by unread_count in list JSON; messages without either leave it as
	 * it was.
	 */
	private int unreadCount;
	private String lastError = "";
	/**
	 * View flags produced by the latest applies; several can be true together, e.g. detailMode
	 * stays true while a later HTTP list poll sets listMode.
	 */
	private boolean hubMode;
	private boolean listMode;
	/** True when the active list shows account mute/appeal rows rather than support cases. */
	private boolean muteMode;
	private boolean detailMode;
	private String detailUuid = "";
	private long detailId;
	private String detailType = "";
	private String detailStatus = "";
	private String detailPriority = "";
	private String detailSubject = "";
	private String detailUpdated = "";
	private String detailCreated = "";
	private String detailTarget = "";
	private String detailAppealStatus = "";
	/**
	 * Wall-clock millis of the last applied message from either feed, including empty or unchanged
	 * polls but not stale HTTP responses.
	 */
	private long lastPollAt;
	/**
	 * Raw cursor from the last V row, stored for every protocol version, unlike maxVersionSeen,
	 * which only protocol 2 and above may raise.
	 */
	private long lastVersionCursor;
	/**
	 * Trimmed value of the last T row or setSyncToken; kept across messages that carry no T row.
	 */
	private String syncToken = "";
	/**
	 * Highest row version seen from either feed; no method here lowers it, and the one-argument
	 * applyHttpListJson sends it as the since-version.
	 */
	private int maxVersionSeen;
	/**
	 * Readable summary of the last transport, rewritten by X rows, by each applied HTTP list
	 * response and by stale-response rejection.
	 */
	private String lastTransportDiag = "";
	private int lastDiagAccountId;
	private int lastDiagCharacterId;
	private int lastDiagCursor;
	private int lastDiagRowCount;
	/**
	 * Also decides whether a bridge snapshot counts as a staff desk source, because
	 * applyServerMessage reads it after its row loop even when the current message had no X row.
	 */
	private String lastDiagSource = "";
	/**
	 * Incremented by every bridge apply and every applied HTTP list response, but not by
	 * applyHttpDetailJson or a stale rejection, so a detail fetch does not invalidate an in-flight
	 * list request.
	 */
	private long applyGeneration;

	public synchronized void setProtectStaffQueue(final boolean protect) {
		protectStaffQueue = protect;
	}

	public synchronized boolean isProtectStaffQueue() {
		return protectStaffQueue;
	}

	/**
	 * Parses one bridge message into staging locals, then commits sections in a fixed order: error
	 * and cursor, case list, mutes, detail, then mode cleanup. It returns false only when the
	 * marker is missing; short or malformed rows are skipped without failing the message. T, G and
	 * X rows write their fields immediately, while all other sections commit only after every row
	 * has been seen.
	 */
	public synchronized boolean applyServerMessage(final String message) {
		if (message == null || !message.startsWith(MARKER)) {
			return false;
		}
		// Line breaks of any style and the '%' character all become row separators, so a field
		// cannot carry a literal '%'; e.g. the marker followed by %P<tab>2%V<tab>3<tab>57 yields a
		// P row and a V row.
		final String normalized = message.replace("\r\n", "\n").replace('\r', '\n').replace('%', '\n');
		String body = normalized.substring(MARKER.length()).trim();
		if (body.startsWith("\n")) {
			body = body.substring(1);
		}
		final List<CaseSummary> parsedCases = new ArrayList<CaseSummary>();
		final List<MuteSummary> parsedMutes = new ArrayList<MuteSummary>();
		final List<CaseMessageView> parsedMessages = new ArrayList<CaseMessageView>();
		// Both start from the committed values, so a V row with an unparsable cursor keeps the old
		// cursor, although an unparsable unread count falls back to 0.
		int parsedUnread = unreadCount;
		boolean hasVersionRow = false;
		long parsedVersionCursor = lastVersionCursor;
		// Stays 0 without a P row, which keeps advanceCursorFromBridge from moving maxVersionSeen.
		int protocolVersion = 0;
		String parsedError = "";
		boolean hasParsedDetail = false;
		int caseRows = 0;
		int muteRows = 0;
		boolean hubInResponse = false;
		boolean listInResponse = false;
		boolean unreadInResponse = false;
		String parsedDetailUuid = "";
		long parsedDetailId = 0L;
		String parsedDetailType = "";
		String parsedDetailStatus = "";
		String parsedDetailPriority = "";
		String parsedDetailSubject = "";
		String parsedDetailUpdated = "";
		String parsedDetailCreated = "";
		String parsedDetailTarget = "";
		String parsedDetailAppeal = "";

		for (final String rawLine : body.split("\n")) {
			final String line = rawLine;
			if (line == null || line.isEmpty()) {
				continue;
			}
			// Limit -1 keeps trailing empty columns, so a row ending in empty fields still meets
			// the minimum column counts checked below.
			final String[] parts = line.split("\t", -1);
			if (parts.length == 0) {
				continue;
			}
			final String tag = parts[0];
			if ("P".equals(tag)) {
				if (parts.length >= 2) {
					protocolVersion = parseInt(parts[1], 0);
				}
			} else if ("V".equals(tag)) {
				// V row: column 1 is the unread count and column 2 the version cursor; both are
				// committed only after the loop.
				if (parts.length >= 3) {
					parsedUnread = parseInt(parts[1], 0);
					parsedVersionCursor = parseLong(parts[2], parsedVersionCursor);
					hasVersionRow = true;
				}
			} else if ("X".equals(tag)) {
				if (parts.length >= 6) {
					// X row: diagnostic ids and source go straight to the diag fields, and the
					// proto value in the summary is whatever P row came before it in this message,
					// or 0 if none did.
					final String diagSource = parts[5] == null ? "" : parts[5].trim();
					// Hide sources containing "rsc1." or longer than 48 characters.
					final String displaySource =
							diagSource.indexOf("rsc1.") >= 0 || diagSource.length() > 48 ? "redacted" : diagSource;
					lastDiagAccountId = parseInt(parts[1], 0);
					lastDiagCharacterId = parseInt(parts[2], 0);
					lastDiagCursor = parseInt(parts[3], 0);
					lastDiagRowCount = parseInt(parts[4], 0);
					lastDiagSource = displaySource;
					lastTransportDiag = "bridge acc=" + lastDiagAccountId + " char=" + lastDiagCharacterId
							+ " cursor=" + lastDiagCursor + " rows=" + lastDiagRowCount + " src=" + lastDiagSource
							+ " proto=" + protocolVersion;
				}
			} else if ("H".equals(tag)) {
				// H, L and U rows carry no data; they only mark which sections this message may
				// replace.
				hubInResponse = true;
			} else if ("L".equals(tag)) {
				listInResponse = true;
			} else if ("U".equals(tag)) {
				unreadInResponse = true;
			} else if ("E".equals(tag)) {
				if (parts.length >= 2) {
					// Only the last E row survives, and the error is committed unconditionally
					// after the loop, so a message without an E row clears lastError.
					parsedError = parts[1];
				}
			} else if ("T".equals(tag)) {
				if (parts.length >= 2) {
					// T row updates syncToken at once, whatever the later rows contain.
					final String token = parts[1];
					syncToken = token == null ? "" : token.trim();
				}
			} else if ("G".equals(tag)) {
				if (parts.length >= 5) {
					// G row replaces the whole staff snapshot (rank, suspended flag "1",
					// capability list and navigation list) and marks it known, so the capability
					// checks start answering.
					final String rank = parts[1];
					staffRankKey = rank == null ? "" : rank.trim();
					staffSuspended = "1".equals(parts[2]);
					final String caps = parts[3];
					staffCapCsv = caps == null ? "" : caps.trim();
					final String navCsv = parts[4];
					staffNavCsv = navCsv == null ? "" : navCsv.trim();
					staffCapsKnown = true;
				}
			} else if ("C".equals(tag)) {
				// C rows need at least 9 columns; shorter rows are dropped and do not count toward
				// caseRows.
				if (parts.length >= 9) {
					parsedCases.add(new CaseSummary(parts[1], parseLong(parts[2], 0L), parts[3], parts[4], parts[5],
							parts[6], parts[7], "1".equals(parts[8])));
					caseRows++;
				}
			} else if ("N".equals(tag)) {
				if (parts.length >= 9) {
					parsedMutes.add(new MuteSummary(parts[1], parseLong(parts[2], 0L), parts[3], parseInt(parts[4], 0),
							parseLong(parts[5], 0L), parts[6], parts[7], parts[8]));
					muteRows++;
				}
			} else if ("D".equals(tag)) {
				if (parts.length >= 9) {
					// D row: a later D row overwrites an earlier one, column 9 is optional and "-"
					// there means no target.
					parsedDetailUuid = parts[1];
					parsedDetailId = parseLong(parts[2], 0L);
					parsedDetailType = parts[3];
					parsedDetailStatus = parts[4];
					parsedDetailPriority = parts[5];
					parsedDetailSubject = parts[6];
					parsedDetailUpdated = parts[7];
					parsedDetailCreated = parts[8];
					parsedDetailTarget = parts.length >= 10 ? parts[9] : "";
					if ("-".equals(parsedDetailTarget)) {
						parsedDetailTarget = "";
					}
					hasParsedDetail = true;
				}
			} else if ("A".equals(tag)) {
				// The appeal status is committed only if a D row also appeared in the message.
				if (parts.length >= 2) {
					parsedDetailAppeal = parts[1];
				}
			} else if ("M".equals(tag)) {
				if (parts.length >= 5) {
					// M rows are collected for the detail thread and are discarded when the
					// message has no D row.
					parsedMessages.add(new CaseMessageView(parts[1], parts[2], parts[3], parts[4]));
				}
			}
		}

		lastError = parsedError;
		if (hasVersionRow) {
			unreadCount = parsedUnread;
			lastVersionCursor = parsedVersionCursor;
			// Cursor recording and the maxVersionSeen advance happen only with a V row; without
			// one the previous unread count also stays.
			advanceCursorFromBridge(parsedVersionCursor, protocolVersion);
		}

		// Apply each section only when its tag appeared; case rows without H/L still replace the list unless a detail came along.
		boolean applyHubUi = hubInResponse || listInResponse
				|| (caseRows > 0 && !hasParsedDetail);
		// The mute section applies with a U row, or when N rows arrive with no detail, H or L row;
		// e.g. a message of only N rows replaces the mutes but leaves muteMode false because no U
		// row came.
		final boolean applyUnreadUi = unreadInResponse || (muteRows > 0 && !hasParsedDetail
				&& !hubInResponse && !listInResponse);
		// Sources naming the staff desk views exempt a message from queue protection; this reads
		// lastDiagSource, which may still hold the value from an earlier message.
		final boolean staffDeskSource = lastDiagSource != null
				&& (lastDiagSource.startsWith("bridge-staff") || lastDiagSource.indexOf("staff-queue") >= 0
						|| lastDiagSource.indexOf("staff-recent") >= 0
						|| lastDiagSource.indexOf("staff-appeals") >= 0
						|| lastDiagSource.indexOf("staff-detail") >= 0);
		// Protection applies only to a list-replacing message from a non-staff source that carries
		// no detail row.
		final boolean suppressStaffCaseMerge = protectStaffQueue && applyHubUi
				&& !staffDeskSource && !hasParsedDetail;

		// A protected queue only takes merged rows from non-staff snapshots; hub/list modes stay as they are.
		if (suppressStaffCaseMerge) {
			// A protected snapshot without case rows changes nothing in the queue.
			if (caseRows > 0 && !parsedCases.isEmpty()) {
				// Merge parsed rows into the existing queue instead of replacing it.
				final Map<String, CaseSummary> merged = new LinkedHashMap<String, CaseSummary>();
				for (int ci = 0; ci < cases.size(); ci++) {
					final CaseSummary row = cases.get(ci);
					if (row != null && row.uuid != null && row.uuid.length() > 0) {
						merged.put(row.uuid, row);
					}
				}
				for (int mi = 0; mi < parsedCases.size(); mi++) {
					final CaseSummary row = parsedCases.get(mi);
					merged.put(row.uuid, row);
				}
				cases.clear();
				cases.addAll(merged.values());
				sortCasesByUpdatedDesc(cases);
			}
			// Clearing these flags makes the rest of the method treat the message as having no H
			// or L row, so it does not replace the list, change hub or list mode, or close an open
			// detail on their account.
			applyHubUi = false;
			hubInResponse = false;
			listInResponse = false;
		}

		if (applyHubUi) {
			// Full replace: cases missing from this message disappear, so a message with H or L
			// but no C rows empties the queue.
			cases.clear();
			cases.addAll(parsedCases);
			sortCasesByUpdatedDesc(cases);
			hubMode = hubInResponse;
			// E.g. only C rows give hub false and list true; H alone gives hub true and list
			// false; C rows with a U row give list false.
			listMode = listInResponse || (!hubInResponse && !unreadInResponse);
			muteMode = false;
		} else if (caseRows > 0) {
			final Map<String, CaseSummary> merged = new LinkedHashMap<String, CaseSummary>();
			for (int c = 0; c < cases.size(); c++) {
				final CaseSummary row = cases.get(c);
				if (row != null && row.uuid != null && row.uuid.length() > 0) {
					merged.put(row.uuid, row);
				}
			}
			for (int m = 0; m < parsedCases.size(); m++) {
				final CaseSummary row = parsedCases.get(m);
				merged.put(row.uuid, row);
			}
			cases.clear();
			cases.addAll(merged.values());
			sortCasesByUpdatedDesc(cases);
		}
		if (applyUnreadUi) {
			// Mutes are replaced, never merged, so a U row with no N rows empties the mute list.
			mutes.clear();
			mutes.addAll(parsedMutes);
			// Mute/bridge updates must not overwrite the support case queue snapshot.
			muteMode = unreadInResponse;
			// Only an explicit U row turns the hub and list views off; N rows alone leave them as
			// they were.
			if (unreadInResponse) {
				hubMode = false;
				listMode = false;
			}
		}
		if (hasParsedDetail) {
			// Every detail field is overwritten, so an absent A row clears the appeal status and
			// an absent target becomes empty instead of keeping the previous case's values.
			detailMode = true;
			detailUuid = parsedDetailUuid;
			detailId = parsedDetailId;
			detailType = parsedDetailType;
			detailStatus = parsedDetailStatus;
			detailPriority = parsedDetailPriority;
			detailSubject = parsedDetailSubject;
			detailUpdated = parsedDetailUpdated;
			detailCreated = parsedDetailCreated;
			detailTarget = parsedDetailTarget;
			detailAppealStatus = parsedDetailAppeal;
			detailMessages.clear();
			detailMessages.addAll(parsedMessages);
			// A bare detail message hides the list views; with H, L or U present, the view set
			// above stays on alongside the detail.
			if (!listInResponse && !hubInResponse && !unreadInResponse) {
				hubMode = false;
				listMode = false;
				muteMode = false;
			}
		} else if (applyHubUi || applyUnreadUi || hubInResponse || listInResponse || unreadInResponse) {
			// Any message that applied or named a list section closes the open detail; only uuid,
			// appeal status and messages are reset, and the other detail fields keep their old
			// values until the next detail.
			detailMode = false;
			detailMessages.clear();
			detailUuid = "";
			detailAppealStatus = "";
		}

		// A message that carried an error but applied no section turns every list view off;
		// detailMode is left as it was.
		if (!hasParsedDetail && !applyHubUi && !applyUnreadUi && parsedError.length() > 0) {
			hubMode = false;
			listMode = false;
			muteMode = false;
		}

		// The generation bumps on every marker message, even one that changed nothing, which
		// invalidates HTTP responses requested before it.
		applyGeneration++;
		lastPollAt = System.currentTimeMillis();
		return true;
	}

	/**
	 * Raises maxVersionSeen from a bridge cursor only for protocol 2 or later and positive values;
	 * e.g. P 1 with cursor 90 leaves it alone, P 2 with cursor 90 raises 57 to 90, and a cursor of
	 * 40 never lowers it.
	 */
	private void advanceCursorFromBridge(final long versionCursor, final int protocolVersion) {
		if (protocolVersion < MIN_CURSOR_PROTOCOL || versionCursor <= 0L) {
			return;
		}
		// Version tracking is int-based; cursors beyond int range are ignored.
		if (versionCursor > Integer.MAX_VALUE) {
			return;
		}
		final int cursor = (int) versionCursor;
		if (cursor > maxVersionSeen) {
			maxVersionSeen = cursor;
		}
	}

	/**
	 * Returns a read-only copy, so callers can iterate it while later applies change the live
	 * list.
	 */
	public synchronized List<CaseSummary> getCases() {
		return java.util.Collections.unmodifiableList(new ArrayList<CaseSummary>(cases));
	}

	public synchronized List<MuteSummary> getMutes() {
		return java.util.Collections.unmodifiableList(new ArrayList<MuteSummary>(mutes));
	}

	public synchronized List<CaseMessageView> getDetailMessages() {
		return java.util.Collections.unmodifiableList(new ArrayList<CaseMessageView>(detailMessages));
	}

	public synchronized int getUnreadCount() {
		return unreadCount;
	}

	public synchronized String getLastError() {
		return lastError;
	}

	public synchronized boolean isHubMode() {
		return hubMode;
	}

	public synchronized boolean isListMode() {
		return listMode;
	}

	public synchronized boolean isMuteMode() {
		return muteMode;
	}

	public synchronized boolean isDetailMode() {
		return detailMode;
	}

	public synchronized String getDetailUuid() {
		return detailUuid;
	}

	public synchronized long getDetailId() {
		return detailId;
	}

	public synchronized String getDetailType() {
		return detailType;
	}

	public synchronized String getDetailStatus() {
		return detailStatus;
	}

	public synchronized String getDetailPriority() {
		return detailPriority;
	}

	public synchronized String getDetailSubject() {
		return detailSubject;
	}

	public synchronized String getDetailUpdated() {
		return detailUpdated;
	}

	public synchronized String getDetailCreated() {
		return detailCreated;
	}

	public synchronized String getDetailTarget() {
		return detailTarget;
	}

	public synchronized String getDetailAppealStatus() {
		return detailAppealStatus;
	}

	public synchronized long getLastPollAt() {
		return lastPollAt;
	}

	public synchronized long getLastVersionCursor() {
		return lastVersionCursor;
	}

	public synchronized String getSyncToken() {
		return syncToken;
	}

	/**
	 * Null becomes empty and surrounding whitespace is dropped, matching how T rows are stored.
	 */
	public synchronized void setSyncToken(final String token) {
		syncToken = token == null ? "" : token.trim();
	}

	public synchronized int getMaxVersionSeen() {
		return maxVersionSeen;
	}

	/**
	 * Only raises the value; a lower or equal version is ignored, so this method cannot rewind the
	 * cursor.
	 */
	public synchronized void setMaxVersionSeen(final int version) {
		if (version > maxVersionSeen) {
			maxVersionSeen = version;
		}
	}

	public synchronized String getLastTransportDiag() {
		return lastTransportDiag;
	}

	public synchronized void setLastTransportDiag(final String line) {
		lastTransportDiag = line == null ? "" : line;
	}

	public synchronized int getLastDiagAccountId() {
		return lastDiagAccountId;
	}

	public synchronized int getLastDiagCharacterId() {
		return lastDiagCharacterId;
	}

	public synchronized int getLastDiagCursor() {
		return lastDiagCursor;
	}

	public synchronized int getLastDiagRowCount() {
		return lastDiagRowCount;
	}

	public synchronized String getLastDiagSource() {
		return lastDiagSource;
	}

	public synchronized long getApplyGeneration() {
		return applyGeneration;
	}

	/**
	 * Staff authorization snapshot, written only by G rows; until one arrives every capability
	 * check answers false.
	 */
	private boolean staffCapsKnown;
	private boolean staffSuspended;
	private String staffRankKey = "";
	private String staffCapCsv = "";
	private String staffNavCsv = "";

	public synchronized boolean hasStaffCaps() {
		return staffCapsKnown;
	}

	/**
	 * After this, hasStaffDesk and hasStaffCap return false until the next G row.
	 */
	public synchronized void clearStaffAuthorizationSnapshot() {
		staffCapsKnown = false;
		staffSuspended = false;
		staffRankKey = "";
		staffCapCsv = "";
		staffNavCsv = "";
	}

	public synchronized boolean hasStaffDesk() {
		// A suspended rank has no desk even when its capability list grants it.
		return staffCapsKnown && !staffSuspended && csvHasCap(staffCapCsv, "support_desk");
	}

	public synchronized boolean hasStaffCap(final String cap) {
		return staffCapsKnown && !staffSuspended && csvHasCap(staffCapCsv, cap);
	}

	public synchronized boolean isStaffSuspended() {
		// Reports suspension only once a snapshot is known; before that it is false.
		return staffCapsKnown && staffSuspended;
	}

	public synchronized String getStaffRankKey() {
		return staffRankKey;
	}

	public synchronized String getStaffNavCsv() {
		return staffNavCsv;
	}

	/**
	 * Splits on commas without trimming; an unknown snapshot, an empty list or "-" gives an empty
	 * array.
	 */
	public synchronized String[] getStaffNavKeys() {
		if (!staffCapsKnown || staffNavCsv == null || staffNavCsv.length() == 0 || "-".equals(staffNavCsv)) {
			return new String[0];
		}
		return staffNavCsv.split(",");
	}

	/**
	 * Case-insensitive test against each trimmed comma-separated token; empty text or "-" means no
	 * entries.
	 */
	private static boolean csvHas(final String csv, final String key) {
		if (csv == null || key == null || csv.length() == 0 || "-".equals(csv)) {
			return false;
		}
		final String[] parts = csv.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (key.equalsIgnoreCase(parts[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts the full capability name or its short alias; e.g. for caps "Desk, reply", asking for
	 * support_desk fails the direct match, then matches the alias desk case-insensitively and
	 * returns true. Names without an alias get only the direct match.
	 */
	private static boolean csvHasCap(final String capCsv, final String cap) {
		if (csvHas(capCsv, cap)) {
			return true;
		}
		if ("support_desk".equals(cap)) {
			return csvHas(capCsv, "desk");
		}
		if ("support_reply".equals(cap)) {
			return csvHas(capCsv, "reply");
		}
		if ("support_assign".equals(cap)) {
			return csvHas(capCsv, "assign");
		}
		if ("support_resolve".equals(cap)) {
			return csvHas(capCsv, "resolve");
		}
		if ("view_moderation_ledger".equals(cap)) {
			return csvHas(capCsv, "modledger");
		}
		return false;
	}

	/**
	 * Parses hub list JSON into cases, using {@code maxVersionSeen} as the since-version. Returns false
	 * when the response looks unauthorized or has no usable cases array.
	 */
	public synchronized boolean applyHttpListJson(final String json) {
		// Once any response has carried versions, maxVersionSeen is positive and this call becomes
		// a delta poll that merges rather than replaces.
		return applyHttpListJson(json, maxVersionSeen);
	}

	/**
	 * Overload carrying the {@code since_version} used for this response so delta polls can
	 * merge into the existing queue.
	 */
	public synchronized boolean applyHttpListJson(final String json, final int sinceVersionUsed) {
		// Passing -1 turns the generation check off.
		return applyHttpListJson(json, sinceVersionUsed, -1L);
	}

	/**
	 * Applies hub JSON only when {@code expectedGeneration} is negative or still matches
	 * {@link #applyGeneration}; stale responses are ignored.
	 */
	public synchronized boolean applyHttpListJson(final String json, final int sinceVersionUsed,
			final long expectedGeneration) {
		// These rejections are literal substring tests on the raw text and run before the
		// generation check, so they return false even for a stale response.
		if (json == null || json.indexOf("\"cases\"") < 0) {
			return false;
		}
		if (json.indexOf("\"ok\":false") >= 0 || json.indexOf("\"success\":false") >= 0) {
			return false;
		}
		// An unauthorized key rejects only when it appears before the cases key.
		if (json.indexOf("\"unauthorized\"") >= 0
				&& json.indexOf("\"cases\"") > json.indexOf("\"unauthorized\"")) {
			return false;
		}
		try {
			// A stale response returns true, so the caller treats it as handled; only
			// lastTransportDiag changes and the generation is not bumped.
			if (expectedGeneration >= 0L && expectedGeneration != applyGeneration) {
				lastTransportDiag = "stale_http_response ignored gen="
						+ expectedGeneration + " now=" + applyGeneration;
				return true;
			}
			// The count comes from the first unread_count key; a missing key leaves it untouched,
			// while a non-numeric or negative value reads as 0.
			final int unreadAt = json.indexOf("\"unread_count\"");
			if (unreadAt >= 0) {
				unreadCount = extractIntAfter(json, unreadAt, "unread_count");
			}
			// Read from the first match anywhere in the text, with no distance limit; the diag ids
			// change only when one of them is positive, and the cursor falls back to the
			// since-version the caller used.
			final int bridgeAccount = extractIntNear(json, 0, "account_id");
			final int bridgeCharacter = extractIntNear(json, 0, "character_id");
			final int bridgeCursor = extractIntNear(json, 0, "since_version");
			if (bridgeAccount > 0 || bridgeCharacter > 0) {
				lastDiagAccountId = bridgeAccount;
				lastDiagCharacterId = bridgeCharacter;
				if (bridgeCursor > 0) {
					lastDiagCursor = bridgeCursor;
				} else {
					lastDiagCursor = sinceVersionUsed;
				}
			}
			// Any positive since-version marks the response as a delta.
			final boolean isDeltaResponse = sinceVersionUsed > 0;
			final List<CaseSummary> parsed = new ArrayList<CaseSummary>();
			final List<String> removedUuids = new ArrayList<String>();
			int searchAt = json.indexOf("\"cases\"");
			if (searchAt < 0) {
				return false;
			}
			// The first '[' after the cases key opens the array; if no matching ']' is found,
			// arrayEnd is -1 and the row scan runs to the end of the text.
			int arrayStart = json.indexOf('[', searchAt);
			if (arrayStart < 0) {
				return false;
			}
			final int arrayEnd = findMatchingBracket(json, arrayStart);
			int cursor = arrayStart + 1;
			int maxVersion = 0;
			// Each case_uuid key starts a row; string fields must follow it within 400 characters,
			// while id may also be found up to 160 characters before it.
			while (true) {
				final int uuidAt = json.indexOf("\"case_uuid\"", cursor);
				if (uuidAt < 0 || (arrayEnd >= 0 && uuidAt > arrayEnd)) {
					break;
				}
				final String uuid = extractStringAfter(json, uuidAt, "case_uuid");
				final String type = extractStringNear(json, uuidAt, "case_type");
				final String status = extractStringNear(json, uuidAt, "status");
				final String priority = extractStringNear(json, uuidAt, "priority");
				final String subject = extractStringNear(json, uuidAt, "subject");
				final String updated = extractStringNear(json, uuidAt, "updated_at");
				final int rowVersion = extractIntNear(json, uuidAt, "version_id");
				final String deletedAt = extractNullableStringNear(json, uuidAt, "deleted_at");
				// A row is unread when has_unread is true or 1, or when its status is
				// AWAITING_PLAYER or MORE_INFORMATION_NEEDED.
				final boolean unread = extractBooleanNear(json, uuidAt, "has_unread")
						|| (status != null && (status.equals("AWAITING_PLAYER") || status.equals("MORE_INFORMATION_NEEDED")));
				// The quoted key keeps suffix keys such as case_id from matching.
				final long numericId = extractLongNear(json, uuidAt, "\"id\"");
				if (uuid != null && uuid.length() > 0) {
					// A non-empty deleted_at marks a removal, yet its version still counts toward
					// maxVersion, so deletions advance the cursor too.
					if (deletedAt != null && deletedAt.length() > 0) {
						removedUuids.add(uuid);
					} else {
						parsed.add(new CaseSummary(uuid, numericId, type, status, priority, subject, updated,
								unread));
					}
					if (rowVersion > maxVersion) {
						maxVersion = rowVersion;
					}
				}
				// Moves past the start of this case_uuid key so the next search finds the
				// following row.
				cursor = uuidAt + 12;
			}
			// A root max_version can lift the cursor above every row version; e.g. rows at 12 and
			// 15 with max_version 20 set maxVersionSeen to 20 if it was lower.
			final int rootMaxVersion = extractIntNear(json, 0, "max_version");
			if (rootMaxVersion > maxVersion) {
				maxVersion = rootMaxVersion;
			}
			if (maxVersion > maxVersionSeen) {
				maxVersionSeen = maxVersion;
			}
			// The row count excludes removals.
			lastDiagRowCount = parsed.size();
			lastDiagSource = isDeltaResponse ? "http-delta" : "http-full";
			lastTransportDiag = "http acc=" + lastDiagAccountId + " char=" + lastDiagCharacterId
					+ " cursor=" + sinceVersionUsed + " rows=" + lastDiagRowCount + " src=" + lastDiagSource;
			if (isDeltaResponse) {
				// An unchanged delta still counts as an applied list poll: generation, poll time
				// and list mode update while the queue stays as it is.
				if (parsed.isEmpty() && removedUuids.isEmpty()) {
					applyGeneration++;
					lastPollAt = System.currentTimeMillis();
					listMode = true;
					hubMode = false;
					muteMode = false;
					return true;
				}
				final Map<String, CaseSummary> merged = new LinkedHashMap<String, CaseSummary>();
				for (int i = 0; i < cases.size(); i++) {
					final CaseSummary row = cases.get(i);
					if (row != null && row.uuid != null && row.uuid.length() > 0) {
						merged.put(row.uuid, row);
					}
				}
				// Removals run before additions, so a uuid that appears both deleted and live in
				// one response ends up present.
				for (int i = 0; i < removedUuids.size(); i++) {
					merged.remove(removedUuids.get(i));
				}
				for (int i = 0; i < parsed.size(); i++) {
					final CaseSummary row = parsed.get(i);
					merged.put(row.uuid, row);
				}
				cases.clear();
				cases.addAll(merged.values());
				sortCasesByUpdatedDesc(cases);
			} else {
				// Only a full poll with no rows while cases are already shown is skipped, with
				// modes left as they were; with an empty queue the empty result is applied and
				// list mode turns on.
				if (parsed.isEmpty() && !cases.isEmpty()) {
					// An empty full poll keeps the queue already shown.
					applyGeneration++;
					lastPollAt = System.currentTimeMillis();
					return true;
				}
				cases.clear();
				cases.addAll(parsed);
				sortCasesByUpdatedDesc(cases);
			}
			// HTTP list results always switch to the list view, while an open detail stays open.
			listMode = true;
			hubMode = false;
			muteMode = false;
			if (!detailMode) {
				detailMode = false;
			}
			applyGeneration++;
			lastPollAt = System.currentTimeMillis();
			return true;
		} catch (final Exception ignored) {
			return false;
		}
	}

	/** Applies case detail JSON into detail/thread state. */
	public synchronized boolean applyHttpDetailJson(final String json) {
		// The key "case" with its quotes does not match the "cases" key of a list response, so
		// list JSON is refused here.
		if (json == null || json.indexOf("\"case\"") < 0 || json.indexOf("\"case_uuid\"") < 0) {
			return false;
		}
		try {
			final int caseAt = json.indexOf("\"case\"");
			final int caseObj = json.indexOf("\"case_uuid\"", caseAt);
			if (caseObj < 0) {
				return false;
			}
			final String uuid = extractStringAfter(json, caseObj, "case_uuid");
			if (uuid == null || uuid.length() == 0) {
				return false;
			}
			detailMode = true;
			// Opening a detail from HTTP turns every list view off, unlike a bridge D row sent
			// together with H, L or U.
			listMode = false;
			hubMode = false;
			muteMode = false;
			detailUuid = uuid;
			// Fields are read forward from case_uuid, except id, which may also come from up to
			// 160 characters before it; a field not found within reach becomes empty text or 0.
			detailId = extractLongNear(json, caseObj, "\"id\"");
			detailType = extractStringNear(json, caseObj, "case_type");
			detailStatus = extractStringNear(json, caseObj, "status");
			detailPriority = extractStringNear(json, caseObj, "priority");
			detailSubject = extractStringNear(json, caseObj, "subject");
			detailUpdated = extractStringNear(json, caseObj, "updated_at");
			detailCreated = extractStringNear(json, caseObj, "created_at");
			detailTarget = extractStringNear(json, caseObj, "target_character_name");
			// Hub detail JSON is not read for an appeal status, so a value left by an earlier
			// bridge A row is cleared.
			detailAppealStatus = "";
			// The detail's version can raise maxVersionSeen but never lower it.
			final int versionId = extractIntNear(json, caseObj, "version_id");
			if (versionId > maxVersionSeen) {
				maxVersionSeen = versionId;
			}
			detailMessages.clear();
			// The messages array is cut out on its own, so field searches for a message cannot run
			// past the array's end.
			final int msgsAt = json.indexOf("\"messages\"", caseAt);
			if (msgsAt >= 0) {
				final int msgsArray = json.indexOf('[', msgsAt);
				final int msgsEnd = msgsArray >= 0 ? findMatchingBracket(json, msgsArray) : -1;
				if (msgsArray >= 0 && msgsEnd > msgsArray) {
					final String messagesJson = json.substring(msgsArray, msgsEnd + 1);
					int messageCursor = 0;
					while (true) {
						final int bodyAt = messagesJson.indexOf("\"message_body\"", messageCursor);
						final int senderTypeAt = messagesJson.indexOf("\"sender_type\"", messageCursor);
						if (senderTypeAt < 0) {
							break;
						}
						// Each message is anchored at its sender_type key; its other fields are
						// read forward from that point within 400 characters.
						final int rowAt = senderTypeAt;
						final String senderType = extractStringNear(messagesJson, rowAt, "sender_type");
						final String senderName = extractStringNear(messagesJson, rowAt, "sender_name");
						final String createdAt = extractStringNear(messagesJson, rowAt, "created_at");
						String body = extractStringNear(messagesJson, rowAt, "message_body");
						if (body == null) {
							body = "";
						}
						final boolean internalNote = extractBooleanNear(messagesJson, rowAt, "is_internal_note");
						// Internal notes are skipped, so the thread holds only messages whose
						// is_internal_note is not true or 1.
						if (!internalNote) {
							detailMessages.add(new CaseMessageView(senderType == null ? "" : senderType,
									senderName == null ? "" : senderName, createdAt == null ? "" : createdAt, body));
						}
						messageCursor = rowAt + 12;
					}
				}
			}
			// A successful detail apply clears any error left by a bridge message.
			lastError = "";
			lastPollAt = System.currentTimeMillis();
			return true;
		} catch (final Exception ignored) {
			return false;
		}
	}

	/**
	 * Sorts newest first by comparing updatedAt as plain strings in reverse, so the order is
	 * chronological only when timestamps share one fixed-width format; ties put the larger id
	 * first, and a missing updatedAt counts as empty and sorts last.
	 */
	private static void sortCasesByUpdatedDesc(final List<CaseSummary> list) {
		java.util.Collections.sort(list, new Comparator<CaseSummary>() {
			@Override
			public int compare(final CaseSummary a, final CaseSummary b) {
				final String ua = a == null || a.updatedAt == null ? "" : a.updatedAt;
				final String ub = b == null || b.updatedAt == null ? "" : b.updatedAt;
				final int cmp = ub.compareTo(ua);
				if (cmp != 0) {
					return cmp;
				}
				final long ia = a == null ? 0L : a.id;
				final long ib = b == null ? 0L : b.id;
				if (ib > ia) {
					return 1;
				}
				if (ib < ia) {
					return -1;
				}
				return 0;
			}
		});
	}

	/**
	 * Returns the index of the ']' that closes the '[' at openAt, or -1, ignoring brackets inside
	 * quoted strings; e.g. for [[1],[2]] at 0 the depth runs 1,2,1,2,1,0 and the result is 8.
	 */
	private static int findMatchingBracket(final String json, final int openAt) {
		if (openAt < 0 || openAt >= json.length() || json.charAt(openAt) != '[') {
			return -1;
		}
		int depth = 0;
		boolean inString = false;
		for (int i = openAt; i < json.length(); i++) {
			final char ch = json.charAt(i);
			if (ch == '"' && (i == 0 || json.charAt(i - 1) != '\\')) {
				inString = !inString;
				continue;
			}
			if (inString) {
				continue;
			}
			if (ch == '[') {
				depth++;
			} else if (ch == ']') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the fallback for null or non-numeric text, and parseLong below does the same.
	 */
	private static int parseInt(final String s, final int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (final Exception ignored) {
			return fallback;
		}
	}

	private static long parseLong(final String s, final long fallback) {
		try {
			return Long.parseLong(s);
		} catch (final Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Returns the quoted value of key when that key starts within 400 characters after fromIndex;
	 * a missing key, a non-string value or an unterminated string gives empty text.
	 */
	private static String extractStringAfter(final String json, final int fromIndex, final String key) {
		final String needle = "\"" + key + "\"";
		int idx = json.indexOf(needle, fromIndex);
		if (idx < 0 || idx > fromIndex + 400) {
			return "";
		}
		idx = json.indexOf(':', idx);
		if (idx < 0) {
			return "";
		}
		idx++;
		while (idx < json.length() && Character.isWhitespace(json.charAt(idx))) {
			idx++;
		}
		if (idx >= json.length() || json.charAt(idx) != '"') {
			return "";
		}
		idx++;
		final int end = json.indexOf('"', idx);
		if (end < 0) {
			return "";
		}
		return json.substring(idx, end);
	}

	private static String extractStringNear(final String json, final int anchor, final String key) {
		return extractStringAfter(json, anchor, key);
	}

	/**
	 * Like extractStringAfter, but returns null for a missing key, a literal null, a non-string
	 * value or an unterminated string, so callers can tell absent from empty.
	 */
	private static String extractNullableStringNear(final String json, final int anchor, final String key) {
		final String needle = "\"" + key + "\"";
		final int idx = json.indexOf(needle, anchor);
		if (idx < 0 || idx > anchor + 400) {
			return null;
		}
		int colon = json.indexOf(':', idx);
		if (colon < 0) {
			return null;
		}
		int pos = colon + 1;
		while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
			pos++;
		}
		if (pos + 4 <= json.length() && json.regionMatches(true, pos, "null", 0, 4)) {
			return null;
		}
		if (pos < json.length() && json.charAt(pos) == '"') {
			pos++;
			final int end = json.indexOf('"', pos);
			return end < 0 ? null : json.substring(pos, end);
		}
		return null;
	}

	/**
	 * True only for a value starting with true in any letter case or with the digit 1; anything
	 * else, including a missing key, is false.
	 */
	private static boolean extractBooleanNear(final String json, final int anchor, final String key) {
		final String needle = "\"" + key + "\"";
		final int idx = json.indexOf(needle, anchor);
		if (idx < 0 || idx > anchor + 400) {
			return false;
		}
		int colon = json.indexOf(':', idx);
		if (colon < 0) {
			return false;
		}
		int pos = colon + 1;
		while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
			pos++;
		}
		if (pos + 4 <= json.length() && json.regionMatches(true, pos, "true", 0, 4)) {
			return true;
		}
		return pos < json.length() && json.charAt(pos) == '1';
	}

	/**
	 * Reads the run of digits after the colon, with no distance limit from the anchor and only
	 * spaces or tabs skipped; a sign, a value past int range or no digits gives 0.
	 */
	private static int extractIntAfter(final String json, final int anchor, final String key) {
		final String needle = "\"" + key + "\"";
		final int idx = json.indexOf(needle, anchor);
		if (idx < 0) {
			return 0;
		}
		int colon = json.indexOf(':', idx);
		int pos = colon + 1;
		while (pos < json.length() && (json.charAt(pos) == ' ' || json.charAt(pos) == '\t')) {
			pos++;
		}
		int end = pos;
		while (end < json.length() && Character.isDigit(json.charAt(end))) {
			end++;
		}
		try {
			return Integer.parseInt(json.substring(pos, end));
		} catch (final Exception ignored) {
			return 0;
		}
	}

	private static int extractIntNear(final String json, final int anchor, final String key) {
		return extractIntAfter(json, anchor, key);
	}

	/**
	 * Scans the 160 characters before the anchor, not past the last '{' before it, and keeps the
	 * last hit not preceded by an underscore; failing that, it looks for key within 500 characters
	 * after the anchor. The digits after the next colon are parsed as in extractIntAfter, with 0
	 * for anything unreadable.
	 */
	private static long extractLongNear(final String json, final int anchor, final String key) {
		int idx;
		{
			final int anchor0 = Math.max(Math.max(0, anchor - 160), json.lastIndexOf('{', anchor));
			int best = -1;
			int scan = anchor0;
			while (scan < anchor) {
				final int hit = json.indexOf(key, scan);
				if (hit < 0 || hit >= anchor) {
					break;
				}
				if (hit == 0 || json.charAt(hit - 1) != '_') {
					best = hit;
				}
				scan = hit + key.length();
			}
			idx = best;
			if (best < 0) {
				idx = json.indexOf(key, anchor);
				if (idx < 0 || idx > anchor + 500) {
					return 0L;
				}
			}
		}
		int colon = json.indexOf(':', idx);
		if (colon < 0) {
			return 0L;
		}
		int pos = colon + 1;
		while (pos < json.length() && (json.charAt(pos) == ' ' || json.charAt(pos) == '\t')) {
			pos++;
		}
		int end = pos;
		while (end < json.length() && Character.isDigit(json.charAt(end))) {
			end++;
		}
		try {
			return Long.parseLong(json.substring(pos, end));
		} catch (final Exception ignored) {
			return 0L;
		}
	}
}
