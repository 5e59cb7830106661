/*
 * Checks how RuleAlertParser turns a rule's status and metadata into an Either: an alert on the
 * right, or a reason string on the left. The shared fixtures are the device scope, which carries
 * configuration set 7, the root info and the peer key. From these the tests build Issue and
 * StatusTree values. Each item is keyed by the md5 of its visible scope values together with the
 * invisible values it declares. The OK nodes of the tree that carry a title give the resolved
 * keys.
 */
package com.daldatix.server.rules.manager.alerts

import com.daldatix.ruleengine.Issue.{ RootIssueInfo, SecondaryIssueInfo }
import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine._
import com.daldatix.server.common.{ AlertEvidence, GlobalRuleConfigurationSet }
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.manager.alerts.entities.EvaluatedAlert.IssueItem
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.utils.common.Codecs
import org.junit.Assert._
import org.junit.Test

/** A rule's status tree becomes an alert with its items and the items it resolves, or is refused with the reason. */
class RuleAlertParserTest {

  private val parser = new RuleAlertParser()
  private val metadata = RuleMetadata.builder("disk_full", "Disk full", "Disks fill up.", AlertSeverity.WARN).build()
  /**
   * Configuration set 7 and its instructions "Call ops" come back as the alert's
   * configurationSetId and customInstructions.
   */
  private val device = Scope("device-id" -> "fw1").withConfiguration(GlobalRuleConfigurationSet(7, "global", "disk_full", Map(), Some("Call ops")))
  private val root = RootIssueInfo("Disk full", "Some disks are full.", AlertEvidence(), "Free space.")
  private val peer = InvisibleScopeKey("peer")

  /**
   * With no declared ids, only the visible values form the item's key.
   */
  private def item(scope: Scope, headline: String, ids: Set[InvisibleScopeKey] = Set()) =
    SecondaryIssueInfo(scope, headline, "", AlertEvidence(), "Disks", ids)

  @Test
  def itemsAreKeyedByTheirIdentifyingScopeAndStillOpenOnesAreNotResolved(): Unit = {
    // The key takes the visible values and the declared invisible ones, in any order; other invisible values are left out.
    val varDisk = Scope("disk" -> "/var").withInvisible("peer", "b").withInvisible("used", 97)
    // The disk and peer values match varDisk, but used and the insertion order differ. The keys
    // are therefore equal, and the OK leaves /var out of the resolved items.
    val sameDiskAgain = Scope.invisible("used" -> 50, "peer" -> "b").withVisible("disk", "/var")
    val status = Issue(device, Set(root, item(varDisk, "/var is full", Set(peer))),
      StatusTree(OK(sameDiskAgain, "Disks", Set(peer)), OK(Scope("disk" -> "/tmp"), "Disks"), OK(Scope("disk" -> "/boot"))))

    val alert = parser.parse(status, metadata).right.get
    // The key is the md5 of the pairs written one after another. Used is absent because it was not
    // declared.
    val varKey = Codecs.md5("(InvisibleScopeKey(peer,None),b)(VisibleScopeKey(disk),/var)")
    assertEquals(Map("Disks" -> Set(IssueItem(varKey, "/var is full", "", AlertEvidence()))), alert.alertItems)
    // Only /tmp is resolved here. /var is still open, and the /boot OK has no title.
    assertEquals(Map("Disks" -> Set(Codecs.md5("(VisibleScopeKey(disk),/tmp)"))), alert.resolvedItems)
    assertEquals(("fw1", 7L, AlertSeverity.WARN, Some("Disk full"), Some("Call ops")),
      (alert.deviceId, alert.configurationSetId, alert.severity, alert.headline, alert.customInstructions))
  }

  @Test
  def anUnknownStatusHasNoHeadlineAndMalformedTreesAreRefusedWithTheReason(): Unit = {
    // An Unknown status still parses to an alert; only its headline is None.
    assertEquals(None, parser.parse(Unknown(device), metadata).right.get.headline)
    def reason(status: Status) = parser.parse(status, metadata).left.get
    val disk = Scope("disk" -> "/var")
    // Two items under one title whose scopes differ only in values that do not identify them
    val duplicated = Issue(device, Set(root, item(disk.withInvisible("used", 1), "a"), item(disk.withInvisible("used", 2), "b")))
    assertTrue(reason(duplicated), reason(duplicated).contains("Reason: Found duplicated alert items. Title: 'Disks'"))
    // The item declares peer, but its scope has no peer value.
    val missingId = Issue(device, Set(root, item(disk, "a", Set(peer))))
    assertTrue(reason(missingId), reason(missingId).endsWith("Reason: Not all invisible keys are in scope: Map(VisibleScopeKey(disk) -> /var). Invisible keys: Set(InvisibleScopeKey(peer,None))"))
    assertTrue(reason(Issue(device)).endsWith("Reason: No root info was found"))
    val twoRoots = Issue(device, Set(root, root.copy(headline = "Other")))
    assertTrue(reason(twoRoots).endsWith("Reason: More than one root info was found"))
    assertTrue(reason(OK(device)).endsWith("Reason: Can't parse alert from status: " + OK(device)))
    val noDevice = Issue(Scope().withConfiguration(GlobalRuleConfigurationSet(7, "global", "disk_full", Map(), None)), Set(root))
    assertTrue(reason(noDevice), reason(noDevice).contains("Reason: Can't find device ID in scope"))
  }
}
