/*
 * Defines the fixed set of event codes recorded against an alert and its items, and turns each
 * code into the sentence shown to users for it. Callers pick a Value and pass it, with an optional
 * assignee name, to alertEventCodeToText.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto

object AlertEventCode extends Enumeration {
	type AlertEventCode = Value

	/**
	 * Each Value gets the next integer id in declaration order, starting at 0, so inserting or
	 * reordering vals here shifts the id of every later code.
	 */
	val AlertCreated: Value = Value
	val AlertEnteredCooldown: Value = Value
	val AlertEnteredEarlySymptom: Value = Value
	val AlertLeftCooldown: Value = Value
	val AlertResolved: Value = Value
	val AlertEarlySymptomResolved: Value = Value
	val AlertAcknowledged: Value = Value
	val AlertItemAdded: Value = Value
	val AlertItemEnteredCooldown: Value = Value
	val AlertItemLeftCooldown: Value = Value
	val AlertItemRemoved: Value = Value
	val ManualNoteAdded: Value = Value
	val AlertUserAcknowledged: Value = Value
	val AlertUserUnAcknowledged: Value = Value
	val AlertItemUserAcknowledged: Value = Value
	val AlertItemUserUnAcknowledged: Value = Value
	val TicketAssigned: Value = Value
	val TicketUnAssigned: Value = Value

	/**
	 * The compiler does not check an Enumeration match for exhaustiveness, so a Value added above
	 * without a case here throws MatchError at runtime. The assignee name is read only for
	 * TicketAssigned and ignored for every other code.
	 */
	def alertEventCodeToText(alertEventCode: AlertEventCode, assignedUserName: Option[String]): String = alertEventCode match {
		case AlertCreated => "Issue created."
		case AlertEnteredCooldown => """Current data shows this issue seems to have been resolved. Daldatix will wait up to a few hours to ensure it doesn't re-occur (a "cooldown" period). If it does not, this issue will be marked as resolved and closed."""
		case AlertEnteredEarlySymptom => """Early-Symptom detected. The issue will become active if it persists"""
		case AlertLeftCooldown => "Issue returned during cooldown."
		case AlertResolved => "Issue has been automatically marked as resolved."
		case AlertEarlySymptomResolved => """The issue with early symptom was resolved"""
		case AlertAcknowledged => "Issue has been automatically marked as archived."
		case AlertUserAcknowledged => "Issue has been marked as archived."
		case AlertUserUnAcknowledged => "Issue has been marked as unarchived."
		case AlertItemUserAcknowledged => "Item has been marked as archived."
		case AlertItemUserUnAcknowledged => "Item has been marked as unarchived."
		case AlertItemAdded => "Item added."
		case AlertItemEnteredCooldown => """Current data shows this item seems to have been resolved. Daldatix will wait up to a few hours to ensure it doesn't re-occur (a "cooldown" period). If it does not, this item will be marked as resolved and closed."""
		case AlertItemLeftCooldown => "Returned during cooldown."
		// Removing an item is reported to users as the item being resolved.
		case AlertItemRemoved => "Resolved."
		case ManualNoteAdded => "Manual note added."
		// Callers must pass Some name for this code, because None makes .get throw
		// NoSuchElementException; for example, Some("ops") gives "Ticket has been assigned to
		// ops".
		case TicketAssigned => s"Ticket has been assigned to ${assignedUserName.get}"
		case TicketUnAssigned => "Ticket is unassigned."
	}
}
