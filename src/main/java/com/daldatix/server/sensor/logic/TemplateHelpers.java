package com.daldatix.server.sensor.logic;

import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertModelWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Builds the links to the web console and the HTML of the alert notifications.
 */
public class TemplateHelpers {

	/**
	 * Templates are HTML resources in this folder, named after the template with an ".html"
	 * suffix. A placeholder KEY is written ${KEY} in the template.
	 */
	private static final String TEMPLATES_FOLDER = "com/daldatix/server/resources/templates/";

	private TemplateHelpers() {
	}

	/**
	 * @param path   the path within the web console, e.g. "/#!/alerts/ID"
	 * @param secure whether the link uses https rather than http
	 * @return the link to the path on this server's main address
	 */
	public static String generateLinkToWebConsole(String path, boolean secure) {
		return (secure ? "https" : "http") + "://" + Manager.getDaldatixServer().getMainIpAddress().getHostAddress() + path;
	}

	public static String generateWebConsoleLinkToAlert(AlertModelWrapper alert) {
		return generateLinkToWebConsole("/#!/alerts/" + alert.getUid(), true);
	}

	/**
	 * Fills the template's placeholders with the given values; placeholders with no value are left
	 * as they are.
	 */
	public static String generateHtmlFromTemplate(String templateName, Map<String, String> placeholderValues) {
		String html;
		try (InputStream template = TemplateHelpers.class.getClassLoader().getResourceAsStream(TEMPLATES_FOLDER + templateName + ".html")) {
			if (template == null) {
				throw new IllegalArgumentException("No template named " + templateName);
			}
			html = IOUtils.toString(template, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		for (Map.Entry<String, String> placeholder : placeholderValues.entrySet()) {
			html = html.replace("${" + placeholder.getKey() + "}", placeholder.getValue() == null ? "" : placeholder.getValue());
		}
		return html;
	}
}
