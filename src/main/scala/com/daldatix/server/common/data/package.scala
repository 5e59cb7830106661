package com.daldatix.server.common

package object data {

	type MetricTags = Map[String, String]
	type TimeSeries[A] = Seq[Option[A]]

	object TimeSeries {
		/**
		 * Wraps every item in Some, so the result never contains None. For example, TimeSeries(1,
		 * 2) gives Seq(Some(1), Some(2)).
		 */
		def apply[A](items: A*): TimeSeries[A] = {
			Seq(items.map(Some(_)): _*)
		}

		/**
		 * Accepts Options directly, so None entries can be given. At least one element is
		 * required.
		 */
		def apply[A](head: Option[A], tail: Option[A]*): TimeSeries[A] = {
			head +: Seq(tail: _*)
		}
	}

	/**
	 * Represents a time series block along with its meta-data.
	 *
	 * @param timeSeries The time series block not including gaps.
	 * @param tags       The time series tags describing the series.
	 * @param step       The time in-between series values.
	 * @tparam A The type of the time series block
	 */
	case class TaggedTimeSeries[A](timeSeries: TimeSeries[A], tags: MetricTags, step: Long)

}
