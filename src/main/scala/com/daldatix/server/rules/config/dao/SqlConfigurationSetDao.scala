/*
 * Persists rule configuration sets in PostgreSQL through scalikejdbc, together with their
 * parameter values, label associations and custom instructions. Every read goes through one joined
 * select that groups rows per set and turns each group into either a global set or a specific set.
 * A global set stores isGlobal as true and specific sets store it as NULL. A specific set's
 * parameters are merged with those of its rule's global set, and its label ids are resolved
 * through the injected LabelsDao. Setter methods read the current value first and then update or
 * insert, returning whether anything changed.
 */
package com.daldatix.server.rules.config.dao

import com.daldatix.apidata.server.models.{NonUniqueLabel, UniqueDeviceLabel}
import com.daldatix.server.common.data.DataException
import com.daldatix.server.common._
import com.daldatix.server.db.PostgresqlExtensions
import com.daldatix.server.devices.labels.dao.LabelsDao
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime
import scalikejdbc._

import scala.util.control.NonFatal

/**
 * Each method takes an implicit DBSession that defaults to AutoSession, so a caller that passes
 * its own session can run several of these calls in one transaction.
 */
class SqlConfigurationSetDao(labelsDao: LabelsDao) extends ConfigurationSetDao with PostgresqlExtensions with StrictLogging {

  /**
   * Table aliases shared by the joined select and the single-table queries. The four alias names
   * must stay distinct because they all appear in the same statement.
   */
  private val cs = ConfigurationSetEntity.syntax("cs")
  private val rp = RuleParameterEntity.syntax("rp")
  private val cl = ConfigurationSetToLabelEntity.syntax("cl")
  private val ci = RuleConfigurationCustomInstructionsEntity.syntax("ci")

  /**
   * Returns the generated id of the new row. Any non-fatal database error, such as a clash with an
   * existing name, is rethrown as DataException with the name, rule and flag in the message.
   */
  @throws[DataException]
  override def create(name: String, rule: String, isGlobal: Boolean)(implicit session: DBSession = AutoSession): Long = {

    try {
      val column = ConfigurationSetEntity.column
      // isGlobal is never stored as false: true becomes Some(true) and false becomes None, which
      // is written as NULL. The IS NULL and IS NOT NULL checks in the getters depend on this.
      val trueOrNull = Some(isGlobal).filter(b => b)
      // Only specific sets get an initial updatedAt. Creating with isGlobal=true writes NULL here,
      // while isGlobal=false writes the current time.
      val nowOrNull = Some(isGlobal).filter(b => !b).map(_ => DateTime.now())

      withSQL {
        insert
          .into(ConfigurationSetEntity)
          .namedValues(
            column.field("configurationSetName") -> name,
            column.field("ruleName") -> rule,
            column.field("isGlobal") -> trueOrNull,
            column.field("updatedAt") -> nowOrNull
          )
      }
        .updateAndReturnGeneratedKey()
        .apply()
    } catch {
      // NonFatal leaves errors such as out-of-memory and interrupts unwrapped.
      case NonFatal(exception) =>
        throw new DataException(s"Failed to create configuration set (name='$name', rule='$rule', isGlobal='$isGlobal')", exception)
    }
  }

  /**
   * Sets updatedAt to the current time for the given id.
   */
  @throws[DataException]
  override def updateUpdatedAt(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean ={
    try {
      val column = ConfigurationSetEntity.column

      withSQL {
        update(ConfigurationSetEntity)
          .set(
            column.field("updatedAt") -> DateTime.now()
          )
          .where
          .eq(column.field("id"), configurationSetId)
      }.update().apply()

      // The result is true whenever the statement runs without error, even if no row has that id,
      // because the affected row count is not checked.
      true
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to update configuration set (id='${configurationSetId}') error", exception)
    }
  }

  /**
   * Returns None when no set has this id. The joined rows of a single set collapse into one
   * result, so single() sees one value.
   */
  override def get(id: Long)(implicit session: DBSession = AutoSession): Option[RuleConfigurationSet] = {
    selectConfigurationSets { b => b.where.eq(cs.field("id"), id) }
      .single()
      .apply()
  }

  /**
   * Uses the default identity condition, so every set of every rule is loaded, each with its
   * parameters, labels and instructions.
   */
  override def getAll()(implicit session: DBSession = AutoSession): Set[RuleConfigurationSet] = {
    selectConfigurationSets()
      .list()
      .apply()
      .toSet
  }

  /**
   * With onlyModified=false this returns all sets of the rule. With true, it keeps only sets that
   * pass the bracketed filter below.
   */
  override def getAllOfRule(rule: String, onlyModified: Boolean)(implicit session: DBSession = AutoSession): Set[RuleConfigurationSet] = {
    def condition(builder: SelectSQLBuilder[_]) = {
      val base = builder.where.eq(cs.field("ruleName"), rule)

      // If requested, get only configuration sets that are either global (which, by definition, is "modified"), have
      // custom instructions or have some overridden values.
      if (onlyModified) {
        // This filter applies to joined rows before they are grouped, so each condition depends
        // only on the set itself and keeps all of that set's parameter, label and instruction rows.
        val rpo = RuleParameterEntity.syntax("rpo")
        // The EXISTS subquery uses its own alias rpo, so it checks only parameters owned by the
        // set itself. Inherited global parameters, which the main join also attaches through rp,
        // do not count as modifications.
        base
          .and
          .withRoundBracket { _
            .eq(cs.field("isGlobal"), true)
            .or
            .isNotNull(ci.field("id"))
            .or
            .exists(sqls"SELECT 1 FROM ${RuleParameterEntity as rpo} WHERE ${rpo.field("configurationSetId")} = ${cs.field("id")}")
          }
      } else base
    }

    // The filtered builder is passed to the shared select, which adds the grouping and the
    // conversion to domain types.
    selectConfigurationSets(builder => condition(builder))
      .list()
      .apply()
      .toSet
  }

  /**
   * Specific sets are the rows whose isGlobal is NULL. The collect also drops anything the
   * conversion did not turn into a SpecificRuleConfigurationSet.
   */
  override def getSpecificsOfRule(rule: String)(implicit session: DBSession = AutoSession): Set[SpecificRuleConfigurationSet] = {
    selectConfigurationSets { sqls =>
      sqls
        .where
        .eq(cs.field("ruleName"), rule)
        .and
        .isNull(cs.field("isGlobal"))
    }.list()
      .apply()
      .collect { case set: SpecificRuleConfigurationSet => set }
      .toSet
  }

  /**
   * Matches the rule's set with a non-null isGlobal. single() expects at most one such set per
   * rule.
   */
  override def getGlobalOfRule(rule: String)(implicit session: DBSession = AutoSession): Option[GlobalRuleConfigurationSet] = {
    selectConfigurationSets { sqls =>
      sqls
        .where
        .eq(cs.field("ruleName"), rule)
        .and
        .isNotNull(cs.field("isGlobal"))
    }.single()
      .apply()
      .collect { case (set: GlobalRuleConfigurationSet) => set }
  }

  /**
   * Zero sets give None and exactly one set is returned as is, global or not. With several sets,
   * global sets are filtered out and the head of the remaining Set is returned. Which specific set
   * that is follows Set iteration order, not any sort.
   */
  override def getFirstConfig(rule: String)(implicit session: DBSession = AutoSession): Option[RuleConfigurationSet] = {
    val configSet = getAllOfRule(rule, onlyModified = false)
    if (configSet.isEmpty) {
      None
    } else if (configSet.size == 1) {
      Some(configSet.head)
    } else {
      val specificConfigs = configSet.filterNot(_.isGlobal)
      if (specificConfigs.isEmpty) None
      Some(specificConfigs.head)
    }
  }

  /**
   * Returns true when a row was inserted or an existing value changed. Returns false when the
   * stored value already equals newValue, in which case no write is issued. Read and write
   * failures surface as DataException from the helpers.
   */
  @throws[DataException]
  override def setParameter(configurationSetId: Long, parameterName: String, newValue: ParameterValue)(implicit session: DBSession = AutoSession): Boolean = {
    // The string form is computed once and used by whichever write path is taken.
    val valueAsString = newValue.asString

    // Looks only at the set's own rule_parameter row, so a value inherited from the global set
    // counts as absent and leads to an insert of an override.
    getParameterValue(configurationSetId, parameterName) match {
      case Some(value) =>
        if (value != newValue) {
          updateParameterValue(configurationSetId, parameterName, valueAsString)
        }

        // The same comparison that guarded the update gives the result: for example, stored "5"
        // and new "7" give an update and true, and stored "5" and new "5" give false.
        value != newValue
      case None =>
        // A missing row always leads to an insert and a result of true.
        insertParameterValue(configurationSetId, parameterName, valueAsString)
        true
    }
  }

  /**
   * Returns true only when the name actually changed. A missing set throws DataException, and any
   * database failure during the update is reported as a naming conflict.
   */
  @throws[DataException]
  override def rename(id: Long, newName: String)(implicit session: DBSession = AutoSession): Boolean = {
    // If the configuration set exists and the new name is not identical to the current name, rename it. Otherwise, don't change anything.
    get(id) match {
      case Some(configuration) =>
        // An unchanged name skips the database write, so renaming a set to its current name
        // returns false without touching the table.
        if (newName != configuration.name) {
          try {
            val column = ConfigurationSetEntity.column

            withSQL {
              update(ConfigurationSetEntity)
                .set(
                  column.field("configurationSetName") -> newName
                )
                .where
                .eq(column.field("id"), id)
            }.execute()
              .apply()
          } catch {
            // Every non-fatal failure of the update is wrapped with the conflict message, whatever
            // its real cause.
            case NonFatal(exception) =>
              throw new DataException(s"Failed to rename configuration set (id=${id}) since the new name ('${newName}')" +
                s"conflicts with another set of the same rule", exception)
          }
        }

        // Computed again from the loaded set, which matches the branch that was taken above.
        newName != configuration.name
      case None =>
        throw new DataException(s"Failed to rename configuration set (id=${id}) to '${newName}' since it doesn't exist")
    }
  }

  /**
   * Only specific sets may carry labels, so the set is loaded first to reject a global or missing
   * one before inserting.
   */
  @throws[DataException]
  override def associateLabel(configurationSetId: Long, labelId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    get(configurationSetId) match {
      case Some(configurationSet) =>
        // The check uses the set as loaded by get, before any insert is attempted.
        if (configurationSet.isGlobal) {
          throw new DataException(s"Failed to associate label (id=${labelId}) with configuration set " +
            s"(id=${configurationSetId}) since the set is global")
        }

        try {
          val column = ConfigurationSetToLabelEntity.column

          // The DSL insert is built without running it, so its SQL can be extended with
          // PostgreSQL's ON CONFLICT clause below.
          val baseInsert =
            insert
              .into(ConfigurationSetToLabelEntity)
              .namedValues(
                column.field("labelId") -> labelId,
                column.field("configurationSetId") -> configurationSetId
              )

          // If already exists, there's nothing to do
          val affectedRows = sql"${baseInsert.toSQLSyntax} ON CONFLICT DO NOTHING"
            .update()
            .apply()

          // An existing association makes ON CONFLICT skip the row, so 0 rows are affected and the
          // result is false. A new link gives 1 and true.
          affectedRows > 0
        } catch {
          // Any non-fatal insert error is reported as a missing label, for example a foreign-key
          // failure on labelId.
          case NonFatal(exception) =>
            throw new DataException(s"Failed to associate label (id=${labelId}) with configuration set " +
              s"(id=${configurationSetId}) since the label doesn't exist", exception)
        }
      case None =>
        throw new DataException(s"Failed to associate label (id=${labelId}) with configuration set " +
          s"(id=${configurationSetId}) since the set doesn't exist")
    }

  }

  /**
   * Returns false when the pair was not associated. No check is made that the set or label exists,
   * and errors are not wrapped in DataException.
   */
  override def disassociateLabel(configurationSetId: Long, labelId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val column = ConfigurationSetToLabelEntity.column

    val affectedRows = withSQL {
      QueryDSL.delete
        .from(ConfigurationSetToLabelEntity)
        .where
        .eq(column.field("configurationSetId"), configurationSetId)
        .and
        .eq(column.field("labelId"), labelId)
    }
      .update()
      .apply()

    // A row count of one or more means a link was removed.
    affectedRows > 0
  }

  /**
   * Works like setParameter: it compares against the stored text, updates only on a difference,
   * and inserts when the set has no instructions row yet.
   */
  @throws[DataException]
  override def setCustomInstructions(configurationSetId: Long, newCustomInstructions: String)(implicit session: DBSession = AutoSession): Boolean = {
    getCustomInstructions(configurationSetId) match {
      case Some(customInstructions) =>
        if (customInstructions != newCustomInstructions) {
          updateCustomInstructions(configurationSetId, newCustomInstructions)
        }

        customInstructions != newCustomInstructions
      case None =>
        insertCustomInstructions(configurationSetId, newCustomInstructions)
        true
    }
  }

  /**
   * Deletes only the rule_configuration_set row and returns whether it existed.
   */
  override def delete(id: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val column = ConfigurationSetEntity.column

    val affectedRows = withSQL {
      QueryDSL.delete
        .from(ConfigurationSetEntity)
        .where
        .eq(column.field("id"), id)
    }
      .update()
      .apply()

    affectedRows > 0
  }

  /**
   * Removes one of the set's own parameter overrides. After this, the set's reads fall back to the
   * global set's value for that name, if there is one.
   */
  override def deleteParameter(configurationSetId: Long, parameterName: String)(implicit session: DBSession = AutoSession): Boolean = {
    val affectedRows = withSQL {
      QueryDSL.delete
        .from(RuleParameterEntity.as(rp))
        .where
        .eq(rp.field("configurationSetId"), configurationSetId)
        .and
        .eq(rp.field("parameterName"), parameterName)
    }
      .update()
      .apply()

    affectedRows > 0
  }

  /**
   * Returns true if at least one own parameter was removed and false if the set had none.
   */
  override def deleteAllParameters(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val affectedRows = withSQL {
      QueryDSL.delete
        .from(RuleParameterEntity.as(rp))
        .where
        .eq(rp.field("configurationSetId"), configurationSetId)
    }
      .update()
      .apply()

    affectedRows > 0
  }

  /**
   * Returns whether an instructions row existed for the set.
   */
  override def deleteCustomInstructions(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val column = RuleConfigurationCustomInstructionsEntity.column

    val affectedRows = withSQL {
      QueryDSL.delete
        .from(RuleConfigurationCustomInstructionsEntity)
        .where
        .eq(column.field("configurationSetId"), configurationSetId)
    }
      .update()
      .apply()

    affectedRows > 0
  }

  /**
   * Builds the shared read query. The condition receives the joined builder and adds its WHERE
   * clause, and the rows are grouped per set entity and mapped to domain sets. The caller picks
   * single() or list() and runs it with apply().
   */
  private def selectConfigurationSets(condition: SelectSQLBuilder[_] => SQLBuilder[_] = b => b)(implicit session: DBSession): SQL[RuleConfigurationSet, HasExtractor] = {
    // A separate alias for the subquery that finds global sets of the same rule, kept apart from
    // cs so the correlated reference to the outer set stays unambiguous.
    val csg = ConfigurationSetEntity.syntax("csg")

    // Each set is joined both to its own parameters and to those of any global set of its rule.
    // For example, a specific set with 2 own parameters under a global set with 3 gets 5 parameter
    // rows.
    val selectWithParameters =
      select
        .from(ConfigurationSetEntity as cs)
        .leftJoin(RuleParameterEntity as rp)
        .on(sqls"""
                |${cs.field("id")} = ${rp.field("configurationSetId")}
                |OR
                |${rp.field("configurationSetId")} IN (
                |   SELECT ${csg.result.field("id")}
                |   FROM ${ConfigurationSetEntity as csg}
                |   WHERE ${csg.field("isGlobal")} IS NOT NULL AND ${csg.field("ruleName")} = ${cs.field("ruleName")}
                |)
              """.stripMargin)

    // Labels and instructions are joined on the set's id only. Rows multiply: 5 parameter rows
    // times 2 labels times one instructions row give 10 rows for that set before grouping.
    val baseSelect = selectWithParameters
      .leftJoin(ConfigurationSetToLabelEntity as cl)
      .on(cs.field("id"), cl.field("configurationSetId"))
      .leftJoin(RuleConfigurationCustomInstructionsEntity as ci)
      .on(cs.field("id"), ci.field("configurationSetId"))

    // The caller's condition is applied after all joins, so it can refer to cs, rp, cl and ci.
    val finalSql = condition(baseSelect).toSQLSyntax

    // one/toManies groups the rows by the ConfigurationSetEntity and gathers each joined side into
    // its own sequence. The opt extractors skip the NULL sides of the left joins.
    sql"""${finalSql}"""
      .one(ConfigurationSetEntity(cs))
      .toManies(RuleParameterEntity.opt(rp), ConfigurationSetToLabelEntity.opt(cl), RuleConfigurationCustomInstructionsEntity.opt(ci))
      .map { (configurationSet, parameters, setIdToLabelId, customInstructions) => toConfigurationSet(configurationSet, parameters, setIdToLabelId, customInstructions)}
  }

  /**
   * Turns one grouped set into the domain type. A set whose isGlobal is Some(true) becomes global
   * with all parameters flagged global, and any other value becomes specific.
   */
  private def toConfigurationSet(configuration: ConfigurationSetEntity,
                                 rawParameters: Seq[RuleParameterEntity],
                                 setIdToLabelId: Seq[ConfigurationSetToLabelEntity],
                                 rawCustomInstructions: Seq[RuleConfigurationCustomInstructionsEntity])(implicit session: DBSession): RuleConfigurationSet = {
    val id = configuration.id
    val name = configuration.configurationSetName
    val rule = configuration.ruleName
    val updatedAt = configuration.updatedAt
    // The instructions join matches on the set id, so only the first joined row's text is used. A
    // set with no instructions row gives None.
    val customInstructions = rawCustomInstructions.headOption.map(_.customInstructions)

    // Translates raw parameters to parameters
    def toParameters(raw: Seq[RuleParameterEntity], isGlobal: Boolean) = {
      raw map { parameter =>
        parameter.parameterName -> GlobalizedParameterValue(parameter.toValue, isGlobal)
      } toMap
    }

    // Only Some(true) makes a global set. NULL, and any stored false, fall to the specific case.
    configuration.isGlobal match {
      case Some(true) =>
        GlobalRuleConfigurationSet(id, name, rule, toParameters(rawParameters, true), customInstructions)
      // Global values are added first and the set's own values second, so on a shared name the
      // override wins. For example, global threshold=5 and timeout=10 with own threshold=7 give
      // threshold=7 (not global) and timeout=10 (global).
      case _ =>
        // Split the raw parameters into the set's own parameters and the ones inherited from the global set
        val (rawSpecificParameters, rawGlobalParameters) = rawParameters partition { x => x.configurationSetId == id }

        // Convert the parameters
        val parameters = toParameters(rawGlobalParameters, true) ++ toParameters(rawSpecificParameters, false)

        // Break the labels to non unique labels and device IDs
        val labels = setIdToLabelId.map(_.labelId).toSet.flatMap { id: Long => labelsDao.get(id) }
        // Label ids are de-duplicated before lookup, so each distinct id calls labelsDao once per
        // converted set. Only non-unique labels and unique device labels are kept, and unique
        // labels contribute just their deviceId.
        val nonUniqueLabels = labels collect { case label: NonUniqueLabel => label }
        val deviceIds = labels collect { case label: UniqueDeviceLabel => label.deviceId }

        SpecificRuleConfigurationSet(id, name, rule, parameters, customInstructions, nonUniqueLabels, deviceIds, updatedAt)
    }
  }

  /**
   * Reads only the set's own row for this name, not inherited values. A database failure becomes
   * DataException, and finding more than one row also fails inside single().
   */
  private def getParameterValue(configurationSetId: Long, parameterName: String)(implicit session: DBSession = AutoSession): Option[ParameterValue] = {
    try {
      withSQL {
        select(rp.result.*)
          .from(RuleParameterEntity as rp)
          .where
          .eq(rp.field("configurationSetId"), configurationSetId)
          .and
          .eq(rp.field("parameterName"), parameterName)
      }
        .map(RuleParameterEntity(rp))
        .single()
        .apply()
        .map(_.toValue)
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to select parameter '${parameterName}' of configuration set '${configurationSetId}'", exception)
    }
  }

  /**
   * Overwrites the stored string of an existing row. If no row matches, nothing changes and no
   * error is raised.
   */
  private def updateParameterValue(configurationSetId: Long, parameterName: String, value: String)(implicit session: DBSession): Unit = {
    val column = RuleParameterEntity.column

    try {
      withSQL {
        update(RuleParameterEntity)
          .set(
            column.field("parameterValue") -> value
          )
          .where
          .eq(column.field("configurationSetId"), configurationSetId)
          .and
          .eq(column.field("parameterName"), parameterName)
      }
        .execute()
        .apply()
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to update parameter '${parameterName}' of configuration set '${configurationSetId}' with value: $value",
          exception)
    }
  }

  /**
   * Adds the set's own row for this name. Failures, such as a duplicate or an unknown set id, are
   * rethrown as DataException.
   */
  private def insertParameterValue(configurationSetId: Long, parameterName: String, value: String)(implicit session: DBSession): Unit = {
    val column = RuleParameterEntity.column

    try {
      withSQL {
        insert
          .into(RuleParameterEntity)
          .namedValues(
            column.field("configurationSetId") -> configurationSetId,
            column.field("parameterName") -> parameterName,
            column.field("parameterValue") -> value
          )
      }
        .execute()
        .apply()
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to create parameter '${parameterName}' in configuration set '${configurationSetId}' with value: $value",
          exception)
    }
  }

  /**
   * Returns the stored text of the set's instructions row, or None when there is none. Errors are
   * wrapped in DataException.
   */
  private def getCustomInstructions(configurationSetId: Long)(implicit session: DBSession): Option[String] = {
    try {
      withSQL {
        select(ci.result.*)
          .from(RuleConfigurationCustomInstructionsEntity as ci)
          .where
          .eq(ci.field("configurationSetId"), configurationSetId)
      }
        .map(RuleConfigurationCustomInstructionsEntity(ci))
        .single()
        .apply()
        .map(_.customInstructions)
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to select custom instructions for configuration set '${configurationSetId}'", exception)
    }
  }

  /**
   * Replaces the text in the set's existing instructions row.
   */
  private def updateCustomInstructions(configurationSetId: Long, customInstructions: String)(implicit session: DBSession): Unit = {
    val column = RuleConfigurationCustomInstructionsEntity.column

    try {
      withSQL {
        update(RuleConfigurationCustomInstructionsEntity)
          .set(
            column.field("customInstructions") -> customInstructions
          )
          .where
          .eq(column.field("configurationSetId"), configurationSetId)
      }.update()
        .apply()
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to update Rule Configuration Custom Instructions for configuration set id'$configurationSetId' with " +
          s"custom instructions: $customInstructions", exception)

    }
  }

  /**
   * Creates the set's instructions row. setCustomInstructions calls this only after finding no row
   * for the set.
   */
  private def insertCustomInstructions(configurationSetId: Long, customInstructions: String)(implicit session: DBSession): Unit = {
    val column = RuleConfigurationCustomInstructionsEntity.column

    try {
      withSQL {
        insert
          .into(RuleConfigurationCustomInstructionsEntity)
          .namedValues(
            column.field("configurationSetId") -> configurationSetId,
            column.field("customInstructions") -> customInstructions
          )
      }
        .update()
        .apply()
    } catch {
      case NonFatal(exception) =>
        throw new DataException(s"Failed to create Rule Configuration Custom Instructions for configuration set id'$configurationSetId' with " +
          s"custom instructions: $customInstructions", exception)
    }
  }
}

/**
 * Row of rule_configuration_set. isGlobal holds Some(true) for global sets and None for specific
 * ones, and updatedAt may be absent.
 */
case class ConfigurationSetEntity(id: Long, configurationSetName: String, isGlobal: Option[Boolean], ruleName: String, updatedAt: Option[DateTime])

/**
 * Maps the entity to its table. Column names come from scalikejdbc's default naming for the case
 * class fields.
 */
object ConfigurationSetEntity extends SQLSyntaxSupport[ConfigurationSetEntity] {
  override val tableName = "rule_configuration_set"

  /**
   * Both extractors read the aliased result columns, so the alias passed in must be the one used
   * in the select.
   */
  def apply(cs: SyntaxProvider[ConfigurationSetEntity])(rs: WrappedResultSet): ConfigurationSetEntity =
    apply(cs.resultName)(rs)

  def apply(configurationSet: ResultName[ConfigurationSetEntity])(rs: WrappedResultSet): ConfigurationSetEntity =
    ConfigurationSetEntity(
      rs.long(configurationSet.field("id")),
      rs.string(configurationSet.field("configurationSetName")),
      rs.booleanOpt(configurationSet.field("isGlobal")),
      rs.string(configurationSet.field("ruleName")),
      rs.jodaDateTimeOpt(configurationSet.field("updatedAt"))
    )
}

/**
 * id is optional because parameter rows are also read through left joins.
 */
case class RuleParameterEntity(id: Option[Long],
                               configurationSetId: Long,
                               parameterName: String,
                               parameterValue: String) {

  /**
   * Wraps the stored string as a ParameterValue. setParameter compares values in this form.
   */
  def toValue: ParameterValue = new ParameterValue(parameterValue)
}

/**
 * Table mapping and extractors for rule_parameter rows.
 */
object RuleParameterEntity extends SQLSyntaxSupport[RuleParameterEntity] {
  override val tableName = "rule_parameter"

  def apply(ruleParam: SyntaxProvider[RuleParameterEntity])(rs: WrappedResultSet): RuleParameterEntity =
    apply(ruleParam.resultName)(rs)

  def apply(ruleParam: ResultName[RuleParameterEntity])(rs: WrappedResultSet): RuleParameterEntity =
    RuleParameterEntity(
      rs.longOpt(ruleParam.field("id")),
      rs.long(ruleParam.field("configurationSetId")),
      rs.string(ruleParam.field("parameterName")),
      rs.string(ruleParam.field("parameterValue"))
    )

  // Empty when the left join found no parameter row
  def opt(rp: SyntaxProvider[RuleParameterEntity])(rs: WrappedResultSet): Option[RuleParameterEntity] =
    // A NULL id marks the missing side of the left join, and the full row is extracted only when
    // the id is present.
    rs.longOpt(rp.resultName.field("id")).map(_ => RuleParameterEntity(rp)(rs))
}

/**
 * Link row between a set and a label. It has no id column of its own.
 */
case class ConfigurationSetToLabelEntity(labelId: Long, configurationSetId: Long)

object ConfigurationSetToLabelEntity extends SQLSyntaxSupport[ConfigurationSetToLabelEntity] {
  override val tableName = "rule_configuration_set_labels"

  def apply(entity: SyntaxProvider[ConfigurationSetToLabelEntity])(rs: WrappedResultSet): ConfigurationSetToLabelEntity =
    apply(entity.resultName)(rs)

  def apply(entity: ResultName[ConfigurationSetToLabelEntity])(rs: WrappedResultSet): ConfigurationSetToLabelEntity =
    ConfigurationSetToLabelEntity(rs.long(entity.field("labelId")), rs.long(entity.field("configurationSetId")))

  // Empty when the left join found no label association
  def opt(cl: SyntaxProvider[ConfigurationSetToLabelEntity])(rs: WrappedResultSet): Option[ConfigurationSetToLabelEntity] =
    // Uses configurationSetId as the presence marker because this table has no id column.
    rs.longOpt(cl.resultName.field("configurationSetId")).map(_ => ConfigurationSetToLabelEntity(cl)(rs))
}

/**
 * Row of rule_configuration_custom_instructions. The joins and lookups assume one row per set.
 */
case class RuleConfigurationCustomInstructionsEntity(id: Long, configurationSetId: Long, customInstructions: String)

object RuleConfigurationCustomInstructionsEntity extends SQLSyntaxSupport[RuleConfigurationCustomInstructionsEntity] {
  override val tableName = "rule_configuration_custom_instructions"

  def apply(cn: SyntaxProvider[RuleConfigurationCustomInstructionsEntity])(rs: WrappedResultSet): RuleConfigurationCustomInstructionsEntity =
    apply(cn.resultName)(rs)

  def apply(ruleConfigurationCustomInstructionsParam: ResultName[RuleConfigurationCustomInstructionsEntity])(rn: WrappedResultSet): RuleConfigurationCustomInstructionsEntity =
    RuleConfigurationCustomInstructionsEntity(
      rn.long(ruleConfigurationCustomInstructionsParam.field("id")),
      rn.long(ruleConfigurationCustomInstructionsParam.field("configurationSetId")),
      rn.string(ruleConfigurationCustomInstructionsParam.field("customInstructions"))
    )

  // Empty when the left join found no custom instructions row
  def opt(ci: SyntaxProvider[RuleConfigurationCustomInstructionsEntity])(rs: WrappedResultSet): Option[RuleConfigurationCustomInstructionsEntity] =
    // As for parameters, a NULL id means the set had no instructions row in this joined result.
    rs.longOpt(ci.resultName.field("id")).map(_ => RuleConfigurationCustomInstructionsEntity(ci)(rs))
}
