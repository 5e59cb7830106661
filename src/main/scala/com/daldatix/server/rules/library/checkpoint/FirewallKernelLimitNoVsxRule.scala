/*
 * Raises an error-severity alert when a recognized firewall kernel table on a device not tagged
 * vsx=true fills past a configurable percentage of its limit. The rule is a three-level status
 * tree. The top level selects the devices. The middle level selects each name and corexl-id pair
 * that has both the kernel-table-actual and kernel-table-limit series. The leaf tests the latest
 * values against the threshold. Only tables whose name matches a regex in kernelDetailsMap are
 * tested, and the same map supplies the explanation text shown for each affected table.
 */
package com.daldatix.server.rules.library.checkpoint

import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThanOrEqual, Or}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.{DivExpression, TimesExpression}
import com.daldatix.ruleengine.expressions.regex.RegexExpression
import com.daldatix.ruleengine.expressions.scope.{ScopableExpression, ScopeValueExpression}
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper
import com.daldatix.server.common.data.conditions._
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity._

/**
 * Holds no state of its own: the threshold comes from the configured parameter, and the per-table
 * text comes from the fixed kernelDetailsMap, so every evaluation depends only on the context and
 * stored data.
 */
case class FirewallKernelLimitNoVsxRule() extends PerDeviceRule with RuleHelper {
	/**
	 * This name is the key under which the threshold is registered as a configurable parameter and
	 * later read through getParameterDouble.
	 */
	private val highThresholdParameterName = "High_Threshold_of_Kernel_Table_usage"
	/**
	 * The value is a percentage, not a fraction: expressionTree divides it by 100 before
	 * multiplying by the limit, so the default of 80 means 80% of each table's limit.
	 */
	private val highThresholdParameter = new ParameterDefinition(highThresholdParameterName, "", "High Threshold of Kernel Table Usage", "What is the threshold for the kernel table usage for which once it is crossed an alert will be issued.", UIType.DOUBLE, 80d)

	/**
	 * Declares the rule id, title, description, ERROR severity, health-check category and non-VSX
	 * device category, and registers the threshold parameter so it can be configured per rule.
	 */
	override val metadata = {
		RuleMetadata.builder("chkp_firewall_kernel_table_limit_no_vsx", "Firewall kernel table limit approaching",
			"Check Point firewalls have multiple kernel tables used for on-going traffic processing. If any of them is nearing its limit, an alert will be issued.",
			ERROR, Set(RuleCategory.HealthChecks), DeviceCategory.CheckPointFirewallsNonVSX)
			.configParameter(highThresholdParameter).build()
	}

	/**
	 * Each pattern is an unanchored, case-insensitive search, so it matches anywhere in the table
	 * name. The details lookup takes the first match in this order, so the broad "connections"
	 * entry comes last and "appi_connections" gets its own text.
	 */
	val kernelDetailsMap = Seq[(scala.util.matching.Regex, String)](
		"(?i)fwx_alloc".r -> ("This table stores the NAT connections. Hitting the table limit may result in a drop of NAT connections. Review sk32224."),
		"(?i)fwx_cache".r -> ("This table caches the available ports for new NAT connections. Hitting the table limit may result in a slow down of NAT connection initiation. Review sk21834."),
		"(?i)cphwd_db".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_tmpl".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_dev_conn_table".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_vpndb".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_dev_identity_table".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_dev_revoked_ips_table".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)cphwd_pslglue_conn_db".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)f2f_addresses".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)tcp_f2f_ports".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)udp_f2f_ports".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)tcp_f2f_conns".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)udp_f2f_conns".r -> ("This table is used by SecureXL. Review sk98722."),
		"(?i)dos_suspected".r -> ("This table is used by SecureXL. Review sk74520."),
		"(?i)dos_penalty_box".r -> ("This table is used by SecureXL. Review sk74520."),
		"(?i)client_auth".r -> ("This table is used by the client authentication function. Reaching the limit may result in new connections failing. Review sk41698."),
		"(?i)pdp_sessions".r -> ("This table is used by the identity awareness function. Reaching the limit may result in issues with PDP. Review sk101288."),
		"(?i)pdp_super_sessions".r -> ("This table is used by the identity awareness function. Reaching the limit may result in issues with PDP. Review sk98342."),
		"(?i)pdp_ip".r -> ("This table is used by the identity awareness function. Reaching the limit may result in issues with PDP. Review sk98342."),
		"(?i)crypt_resolver_DB".r -> ("This table is used for VPNs with Edge devices. Review sk101680."),
		"(?i)cluster_active_robo".r -> ("This table is used for VPNs with Edge devices. Review sk101680."),
		"(?i)appi_connections".r -> ("This table is used for URL Filtering. Review sk95588."),
		"(?i)cluster_connections_nat".r -> ("This table is used for VPN handling in clusters. Review sk104760."),
		"(?i)cryptlog_table".r -> ("This table is used for debugging VPNs. If this table fills up it may mean there's a critical underlying issue with vpnd. Review sk104760."),
		"(?i)DAG_ID_to_IP".r -> ("This table is used for mapping DAIP gateways. Review sk104760."),
		"(?i)DAG_IP_to_ID".r -> ("This table is used for mapping DAIP gateways. Review sk104760."),
		"(?i)decryption_pending".r -> ("This table is used for RDP negotiation. Review sk104760."),
		"(?i)encryption_requests".r -> ("This table is used for storing information of new encryption requests. Review sk104760."),
		"(?i)IKE_SA_table".r -> ("This table is used for storing all the ISAKMP SAs. Review sk104760."),
		"(?i)ike2esp".r -> ("This table is used for storing IKE-to-ESP mappings. Review sk104760."),
		"(?i)ike2peer".r -> ("This table is used for storing IKE-to-Peer mappings. Review sk104760."),
		"(?i)inbound_SPI".r -> ("This table is used for storing inbound IPSec negotations. Review sk104760."),
		"(?i)initial_contact_pending".r -> ("This table is used for storing IKE cookies. Review sk104760."),
		"(?i)ipalloc_tab".r -> ("This table is used for managing IP address lease extension requests. Review sk104760."),
		"(?i)IPSEC_mtu_icmp".r -> ("This table is used for maintaing MTU information for specific source IPs. Review sk104760."),
		"(?i)IPSEC_mtu_icmp_wait".r -> ("This table is used for maintaing MTU information for specific source IPs. Review sk104760."),
		"(?i)L2TP_lookup".r -> ("This table is used for storing L2TP sessions. Review sk104760."),
		"(?i)L2TP_MSPI_cluster_update".r -> ("This table is used for mapping MSPI's. Review sk104760."),
		"(?i)L2TP_sessions".r -> ("This table is used for storing L2TP sessions. Review sk104760."),
		"(?i)L2TP_tunnels".r -> ("This table is used for storing L2TP tunnels. Review sk104760."),
		"(?i)MSPI_by_methods".r -> ("This table provides a way to access an actual SA, through MSA, which is pointed to by the MSPI. Review sk104760."),
		"(?i)MSPI_cluster_map".r -> ("This table maps between MSPI on cluster peer members, to the MSPI on this cluster member. Review sk104760."),
		"(?i)MSPI_cluster_update".r -> ("This table is used for synchronization of the MSPI numbers between the cluster members. Review sk104760."),
		"(?i)MSPI_cluster_reverse_map".r -> ("This table is used to map between MSPI on this cluster member to MSPI on cluster peer member. Review sk104760."),
		"(?i)MSPI_req_connections".r -> ("This table is used with MSPI_requests table. A packet that arrives for a connection that has issued a request for an MSPI, either because it does not exist, or the underlying SA is expired, is dropped. Review sk104760."),
		"(?i)MSPI_requests".r -> ("This table holds a linked list of packet IDs, which are on hold for an MSPI. Review sk104760."),
		"(?i)outbound_SPI".r -> ("This table contains all Outbound IPSec SAs. Review sk104760."),
		"(?i)peer2ike".r -> ("This table holds Peer-to-IKE mappings for cookies. Review sk104760."),
		"(?i)peers_count".r -> ("This table is used store all the Gateway-to-Gateway peers, with which the local gateway maintains IPsec tunnels. Review sk104760."),
		"(?i)persistent_tunnels".r -> ("This table holds MSPIs of persistent IPsec tunnels. Review sk104760."),
		"(?i)rdp_dont_trap".r -> ("This table relates to outbound RDP traffic. Review sk104760."),
		"(?i)rdp_table".r -> ("This table holds RDP connections in the following specific case: when two VPN peers perform encryption with one another, and there is a Security Gateway in the middle that needs to forward these RDP connections. Review sk104760."),
		"(?i)resolved_link".r -> ("This table holds the resolved link to the peer gateway. Review sk104760."),
		"(?i)Sep_my_IKE_packet".r -> ("This table is used for IKE forwarding in Load Sharing mode clusters. Review sk104760."),
		"(?i)SPI_requests".r -> ("This table is used by the VPN kernel to mark requests for SPI on behalf of a connection. Review sk104760."),
		"(?i)udp_enc_cln_table".r -> ("This table maintains a list of the destination ports and the IP address used for UDP encapsulation. Review sk104760."),
		"(?i)udp_response_nat".r -> ("This table enables translation of outbound IKE and RDP packets, so that their source IP address appears to be the same as the destination IP address of the original packets (previous inbound from the same peer). Review sk104760."),
		"(?i)VIN_SA_to_delete".r -> ("This table holds the IPsec NIC SA data until the packet's reference countdown reaches 0. Review sk104760."),
		"(?i)vpn_active".r -> ("This table maintains a flag indicating if the VPN module is active. Review sk104760."),
		"(?i)vpn_routing".r -> ("This table holds all the possible ranges that were defined for all Security Gateways. Review sk104760."),
		"(?i)XPO_names".r -> ("This table is used when extranet partners are defined. It maps, for each partner, the XPO_ID, a UUID that is automatically assigned to each partner in the extranet, to a string ID that is used internally to write the name of the partner in the logs. Review sk104760."),
		"(?i)vpn_queues".r -> ("This table is related to VPN. Review sk112141."),
		"(?i)ikev2_sas".r -> ("This table is related to VPN. Review sk112141."),

		"(?i)sam_requests".r -> ("This table is related to SAM rules. Review sk101368."),
		"(?i)outbound_SPI".r -> ("This table contains all Outbound IPSec SAs. Review sk104760."),
		"(?i)tnlmon_life_sign".r -> ("This table tracks the monitoring of permanent tunnels. If it fills up, the firewall may have issues tracking permanent tunnels."),
		"(?i)cptls_server_cn_cache".r -> ("This table servers as a cache of IPs and certificate's canonical names. Review sk92743."),
		"(?i)string_dictionary_table".r -> ("This table is used to provide log UUID from FireWall kernel to User Space. Exceeding table limitss can cause errors like 'Failed to Load Security Policy'. Review sk61541 and sk66342."),
		"(?i)dns_cache_tbl".r -> ("This table is used to cache DNS query responses. Review sk110214."),
		"(?i)nrb_hitcount_table".r -> ("This table is used to to count the rule hits used for Hit Count debugging. Review sk79240."),
		"(?i)connections".r -> ("This table is used to store the current connections going through the firewall. Hitting the table limit may result traffic loss. Review sk39555."))

	/**
	 * Builds the tree for one evaluation. Worked example at the default threshold: a table with
	 * limit 100000 alerts once its latest in-use value reaches 100000 × (80 / 100) = 80000, so
	 * 85000 alerts and 79999 does not.
	 */
	override def expressionTree(context: RuleContext) = {
		// Both the comparison and the message use only the most recent point of each series, so a
		// short spike that has already dropped does not alert.
		val inUseValue = TimeSeriesExpression[Double]("kernel-table-actual").last
		// The limit is read per table and per corexl-id, so each table is compared against its own
		// limit rather than a shared one.
		val limitValue = TimeSeriesExpression[Double]("kernel-table-limit").last

		// Outer level: evaluates the rest of the tree once per device whose metadata does not have
		// vsx equal to "true", which keeps VSX devices out even if they report kernel-table
		// series.
		StatusTreeExpression(
			SelectTagsExpression(context.metaDao, Set(DeviceKey), !new Equals("vsx", "true")),
			StatusTreeExpression(
				SelectTagsExpression(
					context.tsDao,
					Set("name", "corexl-id"),
					withTagsCondition("kernel-table-actual", "kernel-table-limit")),
				{
					// Only tables whose name matches one of the known kernel tables
					val relevantKernelTables = Or(kernelDetailsMap.toMap.keySet.toSeq map { r => RegexExpression(ScopeValueExpression("name").visible.asString, r).nonEmpty })

					// The name check comes before the threshold check. A table with no regex match
					// is never flagged, which guarantees that the details lookup in the secondary
					// info below always finds an entry.
					And(
						relevantKernelTables,
						StatusTreeExpression(
							SelectTimeSeriesExpression[Double](context.tsDao, Set("kernel-table-actual", "kernel-table-limit"), denseOnly = false),
							GreaterThanOrEqual(inUseValue, TimesExpression(limitValue, DivExpression(getParameterDouble(highThresholdParameter), ConstantExpression(Some(100.0))))))
							.withSecondaryInfo(
								scopableStringFormatExpression("${scope(\"corexl-id\")} - ${scope(\"name\")}"),
								new ScopableExpression[String] {
									// Builds the detail line for one affected table from the
									// current scope, pairing the live counts with the first
									// matching explanation from kernelDetailsMap.
									override protected def evalWithScope(time: Long, scope: Scope): String = {
										// The name tag is always in scope here because the middle
										// level selects by the name and corexl-id tags, so the get
										// does not fail for rows that reach this point.
										val name = scope.getVisible("name").get.toString

										// The first match in sequence order wins. For example,
										// "appi_connections" hits its own entry before the broad
										// "connections" pattern, and a name containing
										// "IPSEC_mtu_icmp_wait" is answered by the earlier
										// "IPSEC_mtu_icmp" entry. The get relies on the name
										// filter in the And above having already required a match.
										val tableDetails = kernelDetailsMap.collectFirst {
											case (r, details) if !r.findFirstMatchIn(name).isEmpty => details
										}.get

										// toInt truncates the Double values, so 79999.7 entries
										// prints as 79999. A typical output reads "85000 entries
										// in use vs a limit of 100000." followed by the table's
										// explanation.
										s"${inUseValue.eval(time).get.toInt} entries in use vs a limit of ${limitValue.eval(time).get.toInt}. $tableDetails"
									}

									// Returns an empty set. The expressions this block reads,
									// inUseValue and limitValue, are evaluated directly inside
									// evalWithScope rather than being declared as arguments here.
									override def args: Set[Expression[_]] = Set()
								},
								"Affected Kernel Tables").asCondition())
				}).withoutInfo().asCondition())
			.withRootInfo(
				getHeadline,
				ConstantExpression("Some firewall kernel tables are nearing their limit. Review the list below.\n\nThis alert was added per the request of <a target=\"_blank\" href=\"http://profile.example/in/jdoe\">Jane Doe</a>."),
				ConditionalRemediationSteps("Review the specific tables, determine what they are used for and why they are approaching capacity. It is possible that certain configuration changes should be made to increase the capacity of a table in order to allow it to handle larger loads."))
	}
}
