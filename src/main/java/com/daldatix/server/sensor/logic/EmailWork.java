/*
 * Builds an alert notification as an HTML body, a plain-text body and a subject, then sends it
 * through each configured SMTP channel. run reads the SMTP channels first and does nothing when
 * there are none. Otherwise it renders one description block per alert block, with the alert's
 * items described inline, and wraps the blocks in a base template filled with the alert's fields.
 * For each channel it looks up recipients by severity and hands the prepared message to the inner
 * sender. A random 64-bit key is drawn per run and feeds both the RANDOM_KEY placeholder and the
 * ALERT_ID built by getProcessIdentifier.
 */
package com.daldatix.server.sensor.logic;

import com.daldatix.server.api.CognitoRestClient;
import com.daldatix.server.channels.Channel;
import com.daldatix.server.channels.ChannelService;
import com.daldatix.server.channels.smtp.SmtpChannel;
import com.daldatix.server.email.Emailer;
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertBlock;
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertModelWrapper;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItems;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;
import com.daldatix.server.work.Work;
import com.daldatix.server.work.WorkException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;
import scala.collection.JavaConverters$;
import scala.collection.immutable.Set;
import scala.compat.java8.FutureConverters$;
import scala.concurrent.Future;

public class EmailWork implements Work {

	private static final Logger logger = LoggerFactory.getLogger(EmailWork.class);

	private String associatedModelName;
	private AlertModelWrapper alertModel;
	private String customerId;
	private CognitoRestClient cognitoClient;
	private ChannelService channelService;

	/**
	 * Initialize a new EmailWork.
	 */
	public EmailWork(
	        String associatedModelName,
            AlertModel alert,
            String customerId,
            CognitoRestClient cognitoClient,
            ChannelService channelService) {
		this.associatedModelName = associatedModelName;
		// The alert is wrapped once here and every read in run goes through this wrapper; a
		// constructor result is never null, so alertModel is set after construction.
		this.alertModel = new AlertModelWrapper(alert);
		this.customerId = customerId;
		this.cognitoClient = cognitoClient;
		this.channelService = channelService;
	}

	/**
	 * Send alert by email work
	 */
	@Override
	public void run() {

		// Channels are read again on every run, so a channel added or removed applies from the
		// next alert on; the Scala sequence is exposed as a Java list.
		Collection<Channel> smtpServers = JavaConverters.seqAsJavaList(
				channelService.getAllChannels(SmtpChannel.ChannelType()));

		// With no SMTP channel nothing is rendered, looked up or sent.
		if (smtpServers.isEmpty()) {
			return;
		}

		// Display name, e.g. model "fw1" with domain "vsx2" gives "fw1(vsx2)"; an empty domain or
		// the "OS" domain adds no suffix, and a null model name starts from an empty string.
		String deviceName = null != associatedModelName ? associatedModelName : "";
		if(alertModel != null && !"".equals(alertModel.getDomainName()) && !"OS".equals(alertModel.getDomainName()) ) {
		    deviceName +=  "(" + alertModel.getDomainName() + ")";
        }

		// Console link built from the alert's uid; the same link goes into both the HTML template
		// and the text body.
		String alertLink = null != alertModel ? TemplateHelpers.generateLinkToWebConsole("/#!/alerts/"+alertModel.getUid(),true) : "";

		// generate description block html separately
		String emailHtmlMessage = null;
		StringBuilder descriptionBlocksHtml = new StringBuilder();
		if (null != alertModel) {
			List<AlertBlock> sortedDescriptionBlocks = alertModel.getAlertBlocks();
			logger.info("Preparing email work for alert [" + alertModel.getAlertId() + "], headline ["
					+ alertModel.getHeadline() + "]");
			String htmlContentForBlock;

			List<AlertItems> alertItems = alertModel.getIncludedAlertItems();

			for (AlertBlock block : sortedDescriptionBlocks) {
				// A fresh table per block, so placeholder values from one block never carry into
				// the next.
				Hashtable<String, String> placeholderValues = new Hashtable<String, String>();
				placeholderValues.put("DESCRIPTION_BLOCK_TITLE", StringEscapeUtils.escapeHtml(block.header()));

				String blockBody = block.asString();
				// The text is HTML-escaped before newlines become <br/>, so the only tags in
				// blockBody are these breaks; the name matching below relies on that when it
				// treats '>' and '<' as line edges.
				blockBody = StringEscapeUtils.escapeHtml(blockBody);
				blockBody = blockBody.replace("\n", "<br/>");

				// Every item of every item list is checked against each block, so an item whose
				// name stands alone as a line in several blocks gets its description in each of
				// them.
				for (AlertItems items : alertItems) {
					for (AlertItem item : items.getItems()) {
						String itemShortDescription = StringEscapeUtils.escapeHtml(item.getShortDescription());

						if (null == itemShortDescription || itemShortDescription.length() <= 0) {
							// no need to handle this further
							continue;
						}

						// The name is escaped the same way as the block text, so a name holding a
						// character such as & is still found in the escaped body.
						String escapedItemName = StringEscapeUtils.escapeHtml(item.getName());

						// find an occurrence of the item name that stands alone on a line, i.e. bounded by
						// tags ('>' before, '<' after) or by the start/end of the text
						int possibleIdxOfItemName = blockBody.indexOf(escapedItemName);
						int actualIdxOfItemName = -1;
						// Worked example: for blockBody "Disk<br/>CPU" and item "CPU", indexOf
						// gives 9, the char at 8 is '>' and 9+3 equals the length 12, so 9 is
						// accepted; an occurrence inside "CPUs" fails the end test and the search
						// resumes one character later.
						while (possibleIdxOfItemName > -1 && actualIdxOfItemName == -1) {

							boolean isBeginningOfPhrase = false;
							boolean isEndOfPhrase = false;

							if (possibleIdxOfItemName == 0) {
								// this means it is at the beginning, and obviously a new line
								isBeginningOfPhrase = true;
							} else if (blockBody.charAt(possibleIdxOfItemName - 1) == '>') {
								// before the possible index, seems to be like a line ending
								isBeginningOfPhrase = true;
							}

							if (possibleIdxOfItemName + escapedItemName.length() == blockBody.length()) {
								// after the name, this is the end of text. Will be end of line as well.
								isEndOfPhrase = true;
							} else if (blockBody.charAt(possibleIdxOfItemName + escapedItemName.length()) == '<') {
								// after the name, seems like a line ending
								isEndOfPhrase = true;
							}

							// conclude
							if (isBeginningOfPhrase && isEndOfPhrase) {
								// we found a match
								actualIdxOfItemName = possibleIdxOfItemName;

							} else {
								// not an actual match, may exist later. Let's try.
								possibleIdxOfItemName = blockBody.indexOf(escapedItemName, possibleIdxOfItemName + 1);
							}
						}

						// The name keeps its place and is followed by "<br/><ul><pre>", the
						// description and the closing tags; the five characters after the name,
						// which are the line's "<br/>" when one follows, are dropped for the
						// inserted break. E.g. "Disk<br/>CPU" with item "Disk" becomes
						// "Disk<br/><ul><pre>desc</pre></ul>CPU", while a name ending the text
						// gets an empty tail.
						if (actualIdxOfItemName > -1) {
							// we found the item name, append to its suffix buffer the description for the item.
							blockBody = (actualIdxOfItemName > 0 ? blockBody.substring(0, actualIdxOfItemName) : "")
									+ escapedItemName + "<br/><ul><pre>" + itemShortDescription + "</pre></ul>"
									+ ((actualIdxOfItemName
											+ (escapedItemName.length() + ("<br/>".length())) < blockBody.length()) ? blockBody
													.substring(actualIdxOfItemName + escapedItemName.length()
															+ "<br/>".length())
													: "");
						}
					}
				}

				placeholderValues.put("DESCRIPTION_BLOCK_TEXT", blockBody);

				// Each block is rendered on its own and appended in the order getAlertBlocks
				// returns.
				htmlContentForBlock = TemplateHelpers.generateHtmlFromTemplate("AlertDescriptionBlockTemplate",
						placeholderValues);
				descriptionBlocksHtml.append(htmlContentForBlock);
			}
		}

		// Placeholders for the base template; text values are HTML-escaped, while the block HTML
		// and the link go in as built.
		Map<String, String> placeholderValues = new HashMap<>();
		placeholderValues.put("OBJECT_NAME", StringEscapeUtils.escapeHtml(deviceName));
		AlertSeverity alertSeverity = alertModel.getAlertSeverity();
		placeholderValues.put("ALERT_SEVERITY", null != alertSeverity ? alertSeverity.getFriendlyName() : "N/A");
		// Icon key is the first letter of the severity's friendly name in lower case, e.g. a name
		// starting with "M" gives "m"; with no severity both fields read "N/A".
		placeholderValues.put("ALERT_SEVERITY_ICON", null != alertSeverity ? alertSeverity.getFriendlyName().substring(0, 1).toLowerCase() : "N/A");
		String headline = alertModel.getHeadline();
		placeholderValues.put("ALERT_HEADLINE", StringEscapeUtils.escapeHtml(headline));
		placeholderValues.put("DESCRIPTION_BLOCKS_HTML",
				descriptionBlocksHtml.toString());
		placeholderValues.put("ALERT_DIRECT_URL", alertLink);
		Random random = new Random();

		// One random long per run: its 8 big-endian bytes become RANDOM_KEY as 16 hex digits, and
		// the same value keys ALERT_ID, so the two placeholders belong together. ALERT_TIME below
		// is the send time in epoch milliseconds, not the alert's creation time.
		long randomKey = random.nextLong();
		placeholderValues.put("ALERT_TIME", String.valueOf(System.currentTimeMillis()));
		placeholderValues.put("CUSTOMER_ID", customerId);
		placeholderValues.put("RANDOM_KEY",
				Hex.encodeHexString(ByteBuffer.allocate(Long.BYTES).putLong(randomKey).array()));
		placeholderValues.put("ALERT_ID", getProcessIdentifier(randomKey, headline));

		if (null != alertModel) {

			// link to the alert
			placeholderValues.put("ALERT_URL_PREMESSAGE",
					"The alert's contents may change over time. For up to date information, go to:");
			// alert date
			DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			// The creation date is read as epoch milliseconds and printed in FULL date and time
			// style for the JVM's default locale and time zone.
			Date alertCreationDate = new Date(alertModel.getCreationDate());
			placeholderValues.put("ALERT_DATE_STRING", dateFormatter.format(alertCreationDate));
		}

		emailHtmlMessage = TemplateHelpers.generateHtmlFromTemplate("AlertEmailBaseTemplate", placeholderValues);

		// Subject example: "daldatix: CRITICAL: fw1(vsx2) - High CPU"; with no severity the prefix
		// is omitted.
		String sev = null != alertSeverity ? alertSeverity.getFriendlyName().toUpperCase() + ": " : "";
		String subject = String.format("daldatix: %s%s - %s", sev, deviceName, headline);

		String descriptionForTextEmail = null != alertModel ? alertModel.getDescription() : "";
		// The link sentence and its %s are only part of the format when a model exists; otherwise
		// String.format ignores the extra alertLink argument.
		String textBody = String.format(
				"This is an email alert from daldatix.\n\nDevice: %s\nSeverity: %s\nAlert Headline: %s\n\nAlert Description:\n%s\n"
						+ (null != alertModel
								? "\nThe alert's contents may change over time. For up to date information, go to: %s\n"
										: ""),
				deviceName, null != alertSeverity ? alertSeverity.getFriendlyName() : "N/A", headline,
				descriptionForTextEmail, alertLink);

		logger.info("Sending email with subject: " + subject);

		// One message per channel: the severity lookup is repeated for each channel, and each
		// channel builds its own recipient set.
		for (Channel channel : smtpServers) {
			SmtpChannel smtpServer = new SmtpChannel(channel);
			try {
				Future<Set<String>> scalaFuture = cognitoClient.getEmailsBySeverity(alertModel.getAlertSeverity());
				// The lookup has to finish within 10 s, the first one after a start included; a
				// timeout is logged and that channel is skipped, while the other channels are still tried.
				scala.collection.immutable.Set<String> scalaSet = FutureConverters$.MODULE$.toJava(scalaFuture).toCompletableFuture().get(10, TimeUnit.SECONDS);
				// Copying into a HashSet makes the set mutable and drops duplicate addresses, so a
				// fixed address that is also a subscriber appears once.
				Collection<String> recipients = new HashSet<>(JavaConverters$.MODULE$.asJavaCollectionConverter(scalaSet).asJavaCollection());
				// The channel's own fixed address is added to a copy of the subscriber set.
				if(smtpServer.toAddress().isDefined() && !smtpServer.toAddress().get().isEmpty()) {
					recipients.add(smtpServer.toAddress().get());
				}

				SmtpSendWork smtpSendWork = new SmtpSendWork(smtpServer, subject, textBody, emailHtmlMessage, recipients.toArray(new String[0]));
				smtpSendWork.sendEmail();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the method returns, so channels not yet
				// reached get no mail.
				Thread.currentThread().interrupt();
				logger.error("Error", e);
				return;
			} catch (WorkException | ExecutionException | TimeoutException | IllegalArgumentException e) {
				// Other failures affect only this channel; the loop moves on to the next.
				logger.error("Error", e);
			}
		}

	}

	/**
	 * Holds one prepared message for one channel. sendEmail catches every exception from Emailer,
	 * so send failures are logged here and never reach the catch in run.
	 */
	private class SmtpSendWork {

		private SmtpChannel smtpServer;
		private String subject;
		private String textBody;
		private String htmlBody;
		private String[] recipients;

		public SmtpSendWork(SmtpChannel smtpServer, String subject, String textBody, String htmlBody, String... recipients) {
			// A channel with no subscribers and no fixed address fails here with
			// IllegalArgumentException, which the per-channel catch logs before trying the next channel.
			if (recipients.length == 0) {
				throw new IllegalArgumentException("recipients list must include at least one recipient!");
			}

			this.smtpServer = smtpServer;
			this.subject = subject;
			this.textBody = textBody;
			this.htmlBody = htmlBody;
			this.recipients = recipients;
		}

		public void sendEmail() {

			try {
				new Emailer(smtpServer).sendEmail(subject, textBody, htmlBody, recipients);
				// Logged only after Emailer returns without throwing.
				logger.info("Sending email with subject: " + subject + " bcc: " + Arrays.toString(recipients) + " via: "
						+ smtpServer.name());
			} catch (Exception ex) {
				logger.error(
						"Error while sending email with " + smtpServer.id() + " bcc: " + Arrays.toString(recipients),
						ex);
			}
		}

	}

	@Override
	public void release() {

	}

	/**
	 * Derives a 40-hex-digit id: the SHA-1 of the headline's bytes in the platform default charset
	 * (20 bytes) is XORed with the 8 key bytes repeated, using key[i % 8] for i from 0 to 19.
	 * XORing the result again with the key given in RANDOM_KEY yields the headline's SHA-1.
	 * Without a SHA-1 provider the id is an empty string.
	 */
	private String getProcessIdentifier(long random, String headline) {

		String identifier;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] sha1 = md.digest(headline.getBytes());
			byte[] key = ByteBuffer.allocate(Long.BYTES).putLong(random).array();

			byte[] buffer = new byte[sha1.length];

			for (int i = 0; i < sha1.length; i++) {
				buffer[i] = (byte) (key[i % key.length] ^ sha1[i]);
			}

			identifier = Hex.encodeHexString(buffer);

			logger.info("Creating process identifier (" + headline + "): [key: " + Hex.encodeHexString(key) + ", sha-1: "
					+ Hex.encodeHexString(sha1) + ", encoded: " + Hex.encodeHexString(buffer));
		} catch (NoSuchAlgorithmException e) {
			identifier = "";
		}

		return identifier;
	}
}
