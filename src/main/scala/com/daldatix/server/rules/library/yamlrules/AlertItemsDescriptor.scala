/*
 * Immutable value holding three strings: an alert title and two templates.
 */
package com.daldatix.server.rules.library.yamlrules

case class AlertItemsDescriptor(title: String, headlineTemplate: String, descriptionTemplate: String)
