/*
 * Registers every generic trend metric in two parallel tables keyed by the same hyphenated
 * strings. The first array turns raw samples into typed M2 measurement records: simple converters
 * take one Double per sample, while param converters take a list of (String, Double) pairs plus
 * one or two extra strings. The second array gives each key a display label, a DisplayUnits value
 * and a GenericTrendMeasurement wrapping the M2 class. Each key and M2 class in the converter
 * array appears in exactly one Measurement entry, and vice versa. A new metric needs an entry in
 * both arrays.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.measurements.entities.base.{MeasurementVersion2Base, TrendBase}
import com.daldatix.server.trends.GenericTrendMeasurement

/**
 * Holds only immutable vals and a private factory, so both arrays are built once, when the object
 * is first initialised, and shared by every caller. The two arrays are listed in different orders,
 * so position is not a link between them; the shared key string and M2 class are.
 */
object GenericTrendConverter {
  /**
   * The name matches the imported GenericTrendMeasurement class, so the entries in
   * trendMeasurements can call it without new. The bound requires M2 to extend both
   * MeasurementVersion2Base and TrendBase, so a classOf for a type missing either trait fails to
   * compile. Each call returns a new instance wrapping the given class.
   */
  private def GenericTrendMeasurement[M2 <: MeasurementVersion2Base with TrendBase](measurement: Class[M2]) = new GenericTrendMeasurement(measurement)

  /**
   * Generic trend converters.
   */
  val genericConverters = Array(

    // Simple converters
    new GenericSimpleTrendConverter[TotalArpEntriesM2]("arp-total-entries") {
      // Each simple converter overrides only generateM2, passing the one Double and the three
      // Longs unchanged and in order to the M2 factory. For example, 42.0 becomes
      // TotalArpEntriesM2(42.0, iTime, dTime, expire). The constructor string is the key that
      // trendMeasurements uses for the same class.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = TotalArpEntriesM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[TotalMacEntriesM2]("mac-total-entries") {
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = TotalMacEntriesM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[TotalNumberOfHandledConnectionsOrSessionsM2]("concurrent-connections") {
      // The current value and its limit (next entry) are separate converters with separate M2
      // types and keys, so each is trended on its own.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = TotalNumberOfHandledConnectionsOrSessionsM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[LimitNumberOfHandledConnectionsOrSessionsM2]("concurrent-connections-limit") {
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = LimitNumberOfHandledConnectionsOrSessionsM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[TotalSSLDecryptionSessionsM2]("concurrent-ssl-decrypt-sessions-current") {
      // Same current/limit split as the connection entries, using the keys ending in -current and
      // -limit.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = TotalSSLDecryptionSessionsM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[SSLDecryptionSessionsLimitM2]("concurrent-ssl-decrypt-sessions-limit") {
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = SSLDecryptionSessionsLimitM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[ConnectionsPerSecondM2]("connections-per-second") {
      // Listed in trendMeasurements as "Connections Per Second (CPS)" and shown as a plain number.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = ConnectionsPerSecondM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[LoadAverageOneMinuteM2]("load-average-one-minute") {
      // The three load-average windows (one, five and fifteen minutes) each get their own key and
      // M2 type rather than one parameterised converter.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = LoadAverageOneMinuteM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[LoadAverageFiveMinutesM2]("load-average-five-minutes") {
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = LoadAverageFiveMinutesM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[LoadAverageFifteenMinutesM2]("load-average-fifteen-minutes") {
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = LoadAverageFifteenMinutesM2(data, iTime, dTime, expire)
    },
    new GenericSimpleTrendConverter[IdentityAwarenessUsersActualM2]("identity-awareness-users-actual") {
      // Last simple converter; every entry after this receives a list of pairs instead of a single
      // Double.
      override def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long) = IdentityAwarenessUsersActualM2(data, iTime, dTime, expire)
    },

    // Param converters
    new GenericParamTrendConverter[NATConnectionsM2]("nat-connections", "corexl-id", "display-name") {
      // Param converters take the key followed by one or two further strings, here "corexl-id" and
      // "display-name", handed to GenericParamTrendConverter as given. generateM2 forwards the
      // whole (String, Double) list without filtering or sorting, so an empty list reaches the
      // factory as an empty list.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NATConnectionsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NATConnectionsLimitM2]("nat-connections-limit", "corexl-id", "display-name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NATConnectionsLimitM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[TemperatureSensorCurrentM2]("temperature-sensor-current","name", "display-name") {
      // Current and max sensor readings use the two strings "name" and "display-name", matching
      // the two-string form of the NAT entries.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = TemperatureSensorCurrentM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[TemperatureSensorLimitM2]("temperature-sensor-max","name", "display-name") {
      // The key ends in -max while the class and display label say Limit. trendMeasurements uses
      // the same "temperature-sensor-max" string, so both places must change together if it is
      // renamed.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = TemperatureSensorLimitM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[CpuUsageM2]("cpu-usage","cpu-id") {
      // One-string form: only "cpu-id" follows the key. The key is shown as a percentage in
      // trendMeasurements.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = CpuUsageM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[VsCpuUsageM2]("vs-cpu-usage","vs.id") {
      // "vs.id" is written with a dot, unlike the other hyphenated strings. It is passed through
      // exactly as written.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = VsCpuUsageM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[SessionCountPerInterfaceM2]("session-count-per-interface", "interface") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = SessionCountPerInterfaceM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[OsMemoryM2]("memory-usage", "name") {
      // The OsMemoryM2 entry under key "memory-usage"; it is first in trendMeasurements and
      // displayed as a percentage.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = OsMemoryM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[FileSystemM2]("disk-usage-percentage", "file-system") {
      // Disk usage is keyed by "file-system" and displayed as a percentage.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = FileSystemM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[DnsResponseTimeM2]("dns-response-time", "dns-server") {
      // Each pair carries a "dns-server" string with its Double. This entry is displayed as a
      // plain number, not as a duration.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = DnsResponseTimeM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[PacketDropCounterM2]("packet-drop-counter", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = PacketDropCounterM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceTxBytesM2]("network-interface-tx-bytes", "name") {
      // The network-interface family that follows uses "name" throughout. In trendMeasurements,
      // the tx/rx bytes entries use DisplayUnits.Bytes, tx/rx bits use DisplayUnits.Bits, and
      // packets, errors, overruns and drops use DisplayUnits.Number.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceTxBytesM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceTxBitsM2]("network-interface-tx-bits", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceTxBitsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxBitsM2]("network-interface-rx-bits", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxBitsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxBytesM2]("network-interface-rx-bytes", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxBytesM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceTxPacketsM2]("network-interface-tx-packets", "name") {
      // Shown as "Packets Transmitted/sec". The per-second wording appears only in the label;
      // generateM2 passes each Double as received.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceTxPacketsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxPacketsM2]("network-interface-rx-packets", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxPacketsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceTxErrorsM2]("network-interface-tx-errors", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceTxErrorsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxErrorsM2]("network-interface-rx-errors", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxErrorsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceTxOverrunsM2]("network-interface-tx-overruns", "name") {
      // Transmit and receive overruns (next entry) are separate keys, each labelled with its
      // direction.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceTxOverrunsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxOverrunsM2]("network-interface-rx-overruns", "name") {
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxOverrunsM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[NetworkInterfaceRxDroppedM2]("network-interface-rx-dropped", "name") {
      // Only the receive direction has a dropped-packet converter; its label "Packet Drops/sec"
      // carries no direction suffix.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = NetworkInterfaceRxDroppedM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[CoreXlConnectionsPerCpuM2]("corexl-cpu-connections", "cpu-id") {
      // Keyed per CPU by "cpu-id", the same extra string as cpu-usage, but trended as a separate
      // M2 type.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = CoreXlConnectionsPerCpuM2(data, iTime, dTime, expire)
    },
    new GenericParamTrendConverter[BGPReceivedRoutesM2]("bgp-received-routes", "name") {
      // Final converter. A new metric needs a converter here and a Measurement with the same key
      // and M2 class in trendMeasurements, since nothing in this object checks that the two arrays
      // agree.
      override def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) = BGPReceivedRoutesM2(data, iTime, dTime, expire)
    }
  )

  /**
   *  Metadata for trend related measurements
   */
  val trendMeasurements = Array(
    Measurement("Memory", "memory-usage", DisplayUnits.Percentage, GenericTrendMeasurement(classOf[OsMemoryM2])),
    Measurement("Disk Usage", "disk-usage-percentage", DisplayUnits.Percentage, GenericTrendMeasurement(classOf[FileSystemM2])),
    Measurement("Total ARP Entries", "arp-total-entries", DisplayUnits.Number, GenericTrendMeasurement(classOf[TotalArpEntriesM2])),
    Measurement("Total MAC Entries", "mac-total-entries", DisplayUnits.Number, GenericTrendMeasurement(classOf[TotalMacEntriesM2])),
    Measurement("Connections", "concurrent-connections", DisplayUnits.Number, GenericTrendMeasurement(classOf[TotalNumberOfHandledConnectionsOrSessionsM2])),
    Measurement("Connections Limit", "concurrent-connections-limit", DisplayUnits.Number, GenericTrendMeasurement(classOf[LimitNumberOfHandledConnectionsOrSessionsM2])),
    Measurement("Connections Per Second (CPS)", "connections-per-second", DisplayUnits.Number, GenericTrendMeasurement(classOf[ConnectionsPerSecondM2])),
    Measurement("Load Average - One Minute", "load-average-one-minute", DisplayUnits.Number, GenericTrendMeasurement(classOf[LoadAverageOneMinuteM2])),
    Measurement("Load Average - Five Minutes", "load-average-five-minutes", DisplayUnits.Number, GenericTrendMeasurement(classOf[LoadAverageFiveMinutesM2])),
    Measurement("Load Average - Fifteen Minutes", "load-average-fifteen-minutes", DisplayUnits.Number, GenericTrendMeasurement(classOf[LoadAverageFifteenMinutesM2])),
    Measurement("CPU", "cpu-usage", DisplayUnits.Percentage, GenericTrendMeasurement(classOf[CpuUsageM2])),
    Measurement("Vs CPU", "vs-cpu-usage", DisplayUnits.Percentage, GenericTrendMeasurement(classOf[VsCpuUsageM2])),
    Measurement("DNS Response Time", "dns-response-time", DisplayUnits.Number, GenericTrendMeasurement(classOf[DnsResponseTimeM2])),
    Measurement("Packet Drop Counters", "packet-drop-counter", DisplayUnits.Number, GenericTrendMeasurement(classOf[PacketDropCounterM2])),
    Measurement("Bytes Transmitted/sec", "network-interface-tx-bytes", DisplayUnits.Bytes, GenericTrendMeasurement(classOf[NetworkInterfaceTxBytesM2])),
    Measurement("Bytes Received/sec", "network-interface-rx-bytes", DisplayUnits.Bytes, GenericTrendMeasurement(classOf[NetworkInterfaceRxBytesM2])),
    Measurement("Bits Transmitted/sec", "network-interface-tx-bits", DisplayUnits.Bits, GenericTrendMeasurement(classOf[NetworkInterfaceTxBitsM2])),
    Measurement("Bits Received/sec", "network-interface-rx-bits", DisplayUnits.Bits, GenericTrendMeasurement(classOf[NetworkInterfaceRxBitsM2])),
    Measurement("Packets Transmitted/sec", "network-interface-tx-packets", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceTxPacketsM2])),
    Measurement("Packets Received/sec", "network-interface-rx-packets", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceRxPacketsM2])),
    Measurement("Packet Errors/sec (TX)", "network-interface-tx-errors", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceTxErrorsM2])),
    Measurement("Packet Errors/sec (RX)", "network-interface-rx-errors", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceRxErrorsM2])),
    Measurement("Packet Drops/sec", "network-interface-rx-dropped", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceRxDroppedM2])),
    Measurement("Overruns/sec (TX)", "network-interface-tx-overruns", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceTxOverrunsM2])),
    Measurement("Overruns/sec (RX)", "network-interface-rx-overruns", DisplayUnits.Number, GenericTrendMeasurement(classOf[NetworkInterfaceRxOverrunsM2])),
    Measurement("Connections Per Core (CoreXL)", "corexl-cpu-connections", DisplayUnits.Number, GenericTrendMeasurement(classOf[CoreXlConnectionsPerCpuM2])),
    Measurement("BGP Received Routes", "bgp-received-routes", DisplayUnits.Number, GenericTrendMeasurement(classOf[BGPReceivedRoutesM2])),
    Measurement("Session Count Per Interface", "session-count-per-interface", DisplayUnits.Number, GenericTrendMeasurement(classOf[SessionCountPerInterfaceM2])),
    Measurement("Temperature Sensor Current", "temperature-sensor-current", DisplayUnits.Number, GenericTrendMeasurement(classOf[TemperatureSensorCurrentM2])),
    Measurement("Temperature Sensor Limit", "temperature-sensor-max", DisplayUnits.Number, GenericTrendMeasurement(classOf[TemperatureSensorLimitM2])),
    Measurement("Total SSL Decryption Sessions", "concurrent-ssl-decrypt-sessions-current", DisplayUnits.Number, GenericTrendMeasurement(classOf[TotalSSLDecryptionSessionsM2])),
    Measurement("SSL Decryption Sessions Limit", "concurrent-ssl-decrypt-sessions-limit", DisplayUnits.Number, GenericTrendMeasurement(classOf[SSLDecryptionSessionsLimitM2])),
    Measurement("Identity Awareness Users Actual", "identity-awareness-users-actual", DisplayUnits.Number, GenericTrendMeasurement(classOf[IdentityAwarenessUsersActualM2])),
    Measurement("NAT Connections", "nat-connections", DisplayUnits.Number, GenericTrendMeasurement(classOf[NATConnectionsM2])),
    Measurement("NAT Connections Limit", "nat-connections-limit", DisplayUnits.Number, GenericTrendMeasurement(classOf[NATConnectionsLimitM2]))
  )
}
