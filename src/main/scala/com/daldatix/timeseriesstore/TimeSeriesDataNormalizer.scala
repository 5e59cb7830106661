package com.daldatix.timeseriesstore

import com.daldatix.server.common.data.TaggedTimeSeries

import com.daldatix.apidata.metrics.TagsMap
import com.daldatix.apidata.metrics.Metric

/**
  * Normalizes time series data relative to specific steps.
  * 
  * @param fillRatio The ratio of entries that must be non-empty (Some) for a series to be kept. This check is only
  *                  done if the checkDensity parameter to [[normalizeDataAccordingToStep]] is set to true.
  */
class TimeSeriesDataNormalizer(fillRatio: Double) {

  /**
    * Normalized a set of time series entries to their intended step size.
    * 
    * Some time series gather data by will specify that they have a larger step size than what was originally configured.
    * In these cases, it is sometimes required only to use data points at a given rate, and disregard other data points.
    * For example, if a time series originally gathered data every 5 seconds, and had 10 samples in it, but then set its
    * step size to 10 seconds, only 5 samples should be returned.
    * 
    * @param entries The entries to process
    * @param checkDensity Whether or not to do a check as to how many of the entries in each series are non-empty. If more
    *                     than the ratio set in the [[TimeSeriesDataNormalizer]] are empty in any series, all series
    *                     are dropped.
    */
  def normalizeDataAccordingToStep[A](entries: Set[TaggedTimeSeries[A]], checkDensity: Boolean): Set[TaggedTimeSeries[A]] = {
    val normalizedTimeSeries = entries.map { entry =>
      val step = getDataPointsStep(entry.tags, entry.step)
      // The division is done in Double, so a 15000 step over a 10000 entry step gives 1.5.
      val stepRatio = step.toDouble / entry.step
      // Example: 10 samples with a ratio of 2 give 5 points.
      val finalNumberOfPoints = Math.floor(entry.timeSeries.size / stepRatio).toInt

      // Order matters. The all-None check must run before getNormalizedTimeSeries, whose sampling
      // calls last on the defined points and throws when there are none. A ratio of 1 or less
      // returns the entry with its original step.
      getOriginalTimeSeriesIfStepIsSmallerThanDefault(entry, stepRatio) orElse
        getOriginalIfEmptyOrNoneTimeSeries(entry) orElse
        getAllNonNoneSampleIfThereAreEnough(entry, finalNumberOfPoints, step) getOrElse
        getNormalizedTimeSeries(entry, stepRatio, step, finalNumberOfPoints)
    }

    if (checkDensity) {
      // if any time series is sparse, drop all of them
      if (!isDense(normalizedTimeSeries)) {
        return Set()
      }
    }

    normalizedTimeSeries
  }

  private def getDataPointsStep(tags: Map[String, String], defaultStep: Long): Long = {
    val tagsMap = new TagsMap(tags)
    // The tag value is read in seconds and scaled to match the entry step: "10" becomes 10000. A
    // non-numeric tag throws NumberFormatException.
    tagsMap.get(Metric.TsStepTag).map(_.toLong).fold(defaultStep)(_ * 1000)
  }

  private def isDense[A](dataPoints: Set[TaggedTimeSeries[A]]): Boolean = {
    dataPoints.forall(dps => {
      // This truncates: 7 samples at a fillRatio of 0.5 need only 3. An empty series, or an empty
      // set, always passes.
      val minimumRequiredHistory = (dps.timeSeries.size * fillRatio).toInt
      dps.timeSeries.count(_.isDefined) >= minimumRequiredHistory
    })
  }

  private def getOriginalTimeSeriesIfStepIsSmallerThanDefault[A](entry: TaggedTimeSeries[A], stepRatio: Double) = {
    if (stepRatio <= 1) {
      Some(entry)
    }
    else {
      None
    }
  }

  private def getOriginalIfEmptyOrNoneTimeSeries[A](entry: TaggedTimeSeries[A]) = {
    if(entry.timeSeries.isEmpty || entry.timeSeries.flatten.isEmpty){
      Some(entry)
    } else
    {
      None
    }
  }

  private def getAllNonNoneSampleIfThereAreEnough[A](entry: TaggedTimeSeries[A], finalNumberOfPoints: Int, step: Long) = {
    val nonNonePoints = entry.timeSeries
      .filter(_.isDefined)

    // When this holds, the defined points are kept with the Nones removed, the most recent
    // finalNumberOfPoints of them.
    val result = if (nonNonePoints.size >= finalNumberOfPoints) {
      Some(entry.copy(timeSeries = nonNonePoints.takeRight(finalNumberOfPoints), step = step))
    }
    else {
      None
    }
    result
  }

  private def getSamplePointsWithIndex[A](entry: TaggedTimeSeries[A], stepRatio: Double) = {

    val nonNonePoints = entry.timeSeries
      .zipWithIndex
      .filter(_._1.isDefined)

    val lastNonNoneIndex = nonNonePoints.last._2
    // This counts trailing empty slots in new steps. Example: 10 samples, last defined at index 5,
    // ratio 2 gives 2, so a None marker at the final index carries the padding to the end.
    val remainingNoneSampleCount = (entry.timeSeries.size - lastNonNoneIndex - 1) / stepRatio
    val result =  if (remainingNoneSampleCount < 2) {
      nonNonePoints
    }
    else {
      nonNonePoints ++ Seq((None, entry.timeSeries.size - 1))
    }
    result
  }

  private def getNormalizedTimeSeries[A](entry: TaggedTimeSeries[A], stepRatio: Double, step: Long, finalNumberOfPoints: Int): TaggedTimeSeries[A] = {
    val samplePointsWithIndex: Seq[(Option[A], Int)] = getSamplePointsWithIndex(entry, stepRatio)
    @annotation.tailrec
    def buildNormalizedTimeSeries(timeSeries: Seq[(Option[A], Int)], prevIndex: Int = 0, result: Seq[Option[A]] = Seq()): Seq[Option[A]] = {
      timeSeries match {
        case Seq() => result
        case _ =>
          val head +: tail = timeSeries
          val currentIndex = head._2

          val distanceBetweenSamples = currentIndex - prevIndex
          val distanceInSteps = Math.floor(distanceBetweenSamples / stepRatio).toInt
          // A gap of n steps needs n-1 Nones. A negative count, as for a first point at index 0,
          // fills nothing.
          val padding = List.fill(distanceInSteps -1)(None)

          buildNormalizedTimeSeries(tail, currentIndex, (result ++ padding) ++ Seq(head._1))
      }
    }
    // This keeps the most recent points when the rebuilt series is longer than the target.
    entry.copy(timeSeries = buildNormalizedTimeSeries(samplePointsWithIndex).takeRight(finalNumberOfPoints), step = step)
  }

}
