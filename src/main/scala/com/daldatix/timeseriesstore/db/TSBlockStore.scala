/*
 * Keeps recent values of a series in memory behind one read/write interface with two
 * implementations. RunTimeMetricStore holds the three most recent distinct JSON metrics, newest
 * first. MemoryTSBlockStore writes doubles into fixed-size blocks aligned to step multiples, which
 * sit in a ring of slots that reuses the oldest slot. Blocks come from and return to a shared pool
 * in the companion object. Reads walk every occupied slot and copy the overlapping cells into a
 * result array indexed by step from the requested start.
 */
package com.daldatix.timeseriesstore.db

import java.util.concurrent.ArrayBlockingQueue

import com.daldatix.timeseriesstore.TimedRunTimeMetricConverter
import com.daldatix.timeseriesstore.model.{ArrayBlock, Block}
import com.daldatix.timeseriesstore.util.ArrayHelper
import org.json4s.JsonAST.JValue

trait BlockStore[A] {
	def hasData: Boolean

	def cleanup(cutoff: Long): Unit

	def update(timestamp: Long, value: Option[A]): Unit

	def fetch(start: Long, end: Long): Array[Option[A]]

	def fetchLast(): Array[Option[A]]

	def getLastTimeStamp(): Option[Long]
}

trait TSBlockStore[A] extends BlockStore[A] {
	def fetch(start: Long, end: Long, aggr: Int): Array[Option[A]]
}

class RunTimeMetricStore() extends BlockStore[JValue] {
	/**
	 * Slot 0 is the newest metric; older ones sit at higher indexes.
	 */
	val data = Array.fill[Option[RunTimeConfigMetric]](3)(None)

	override def update(timestamp: Long, runtimeMetricOption: Option[JValue]): Unit = {
		runtimeMetricOption.foreach(metric =>

		// Check if we already have the exact same metric value in the array.
			data(0) match {
				case Some(configMetric) if configMetric.value contains metric =>

					// Update timestamp only
					configMetric.timestamp = timestamp
				case _ =>
					// If not, move all metrics 1 position to the back (dropping the oldest).
					for (i <- data.length - 1 to 1 by -1) {
						data(i) = data(i-1)
					}

					// Insert into first location.
					data(0) = Some(new RunTimeConfigMetric(runtimeMetricOption, timestamp, timestamp))
			}
		)
	}

	override def fetch(start: Long, end: Long): Array[Option[JValue]] = {
		val buffer = ArrayHelper.fill[JValue](3)

		for (i <- 0 to 2) {
			// The result slot keeps the index of its source, so a metric outside [start, end]
			// leaves a gap in its slot.
			if (data(i).isDefined && data(i).get.timestamp >= start && data(i).get.timestamp <= end) {
				buffer(i) = data(i).flatMap(m => m.value.map(v => TimedRunTimeMetricConverter.toExtendedRunTimeMetricJsValue(m.timestamp, m.firstSeen, v)))
			}
		}

		buffer
	}

	override def fetchLast(): Array[Option[JValue]] = {
		val buffer = ArrayHelper.fill[JValue](1)

		if (data(0).isDefined) {
			buffer.update(0, data(0).get.value)
		}

		buffer
	}

	override def hasData: Boolean = data.exists(p => p.nonEmpty)

	override def cleanup(cutoff: Long): Unit = {
		// An expired entry becomes None in place, so later slots are not moved forward.
		data.transform(entry => {
			entry.filter(i => i.timestamp >= cutoff)
		})
	}

	override def getLastTimeStamp(): Option[Long] = {
		// Return the latest timestamp we have.
		data(0) match {
			case Some(metric0) if metric0 != null => Some(metric0.timestamp)
			case None => None
		}
	}
}

class RunTimeConfigMetric(val value: Option[JValue], var timestamp: Long, var firstSeen: Long) {
	override def toString(): String = s"RunTimeConfigMetric($value, $timestamp, $firstSeen)"

	def canEqual(other: Any): Boolean = other.isInstanceOf[RunTimeConfigMetric]

	// Equality and hash only consider the metric value, not its timestamps.
	override def equals(other: Any): Boolean = other match {
		case that: RunTimeConfigMetric =>
			(that canEqual this) &&
				value == that.value
		case _ => false
	}

	override def hashCode(): Int = {
		val state = Seq(value)
		// Folding one element from 0 gives 31 * 0 + value.hashCode, which is just the hash of the
		// value.
		state.map(x => x.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
	}
}

object MemoryTSBlockStore {
	/**
	 * A pool shared by every store instance, holding at most 100000 freed blocks; offer drops a
	 * block when the pool is full.
	 */
	private val freeArrayBlocks = new ArrayBlockingQueue[ArrayBlock[Option[Double]]](100000)

	def freeArrayBlock(b: ArrayBlock[Option[Double]]): Unit = {
		freeArrayBlocks.offer(b)
	}

	def newArrayBlock(start: Long, size: Int): ArrayBlock[Option[Double]] = {
		val b = freeArrayBlocks.poll()

		// poll gives null on an empty pool, and a pooled block of another size is dropped and
		// replaced by a new allocation.
		if ((b eq null) || b.size != size) {
			new ArrayBlock(start, size)
		}
		else {
			b.reset(start)
			b
		}
	}
}

class MemoryTSBlockStore(step: Long, blockSize: Int, numBlocks: Int) extends TSBlockStore[Double] {
	/**
	 * With step 10 and blockSize 6, one block covers 60 time units.
	 */
	private val blockStep = step * blockSize

	private[db] val blocks = new Array[ArrayBlock[Option[Double]]](numBlocks)

	private var lastValue: Option[Double] = None
	private var lastValueTimeStamp: Option[Long] = None

	private[db] var currentPos: Int = 0
	private[db] var currentBlock: ArrayBlock[Option[Double]] = null

	def hasData: Boolean = {
		currentBlock != null
	}

	def cleanup(cutoff: Long): Unit = {
		var pos = 0

		while (pos < numBlocks) {
			val block = blocks(pos)

			if (block != null && block.startTime < cutoff) {
				blocks(pos) = null

				if (block eq currentBlock) {
					currentBlock = null
				}

				MemoryTSBlockStore.freeArrayBlock(block)
			}

			pos += 1
		}
	}

	def update(start: Long, values: List[Option[Double]]): Unit = {
		var t = start

		for (v <- values) {
			// With start 100 and step 10, three values land at 100, 110 and 120.
			update(t, v)
			t += step
		}
	}

	def update(timestamp: Long, value: Option[Double]): Unit = {
		if (currentBlock == null) {
			currentBlock = MemoryTSBlockStore.newArrayBlock(alignStart(timestamp), blockSize)
			// currentPos starts at 0, so the first block of a store goes into slot 1 when
			// numBlocks exceeds 1.
			currentPos = next(currentPos)
			blocks(currentPos) = currentBlock
		}

		// With a block starting at 120 and step 10, timestamp 155 maps to cell 3, and anything
		// before 120 fails the require below.
		var pos = Math.floorDiv(timestamp - currentBlock.startTime, step).toInt
		require(pos >= 0, "data is too old")

		// Timestamp 185 gives cell 6, which is past a 6-cell block, so a block starting at 180 is
		// opened and the value goes into its cell 0.
		if (pos >= blockSize) {
			newBlock(alignStart(timestamp))
			pos = ((timestamp - currentBlock.startTime) / step).toInt
		}

		currentBlock.buffer(pos) = value

		lastValue = value
		lastValueTimeStamp = Some(timestamp)
	}

	private def alignStart(start: Long) = {
		start - start % blockStep
	}

	private def newBlock(start: Long) = {
		require(start % blockStep == 0, s"start time $start is not on block boundary")

		// keep the old block in its slot and make the new block current
		val oldBlock = currentBlock

		val nb = MemoryTSBlockStore.newArrayBlock(start, blockSize)
		blocks(currentPos) = oldBlock
		currentBlock = nb
		// The ring wraps, so the new block replaces whatever block was held in the next slot.
		currentPos = next(currentPos)
		blocks(currentPos) = currentBlock
	}

	private def next(pos: Int): Int = (pos + 1) % numBlocks

	def fetch(start: Long, end: Long, aggr: Int): Array[Option[Double]] = {
		// With step 10, start 125 and end 180, the buffer covers step indexes 12 to 18, which is 7
		// cells.
		var size = (end / step - start / step).toInt + 1
		val buffer = ArrayHelper.fill[Double](size)

		var pos = 0

		while (pos < numBlocks) {
			if (blocks(pos) != null) {
				fill(blocks(pos), buffer, start, end)
			}
			pos += 1
		}

		buffer
	}

	private def fill(blk: Block[Option[Double]], buf: Array[Option[Double]], start: Long, end: Long): Unit = {
		val startIndex = start / step
		val endIndex = end / step
		val bs = blk.startTime / step
		val be = bs + blockSize - 1

		// A block whose range does not meet the request contributes nothing.
		if (endIndex < bs || startIndex > be) return

		val spos = if (startIndex > bs) startIndex else bs
		val epos = if (endIndex < be) endIndex else be

		var i = spos
		while (i <= epos) {
			// A block starting at 120 spans indexes 12 to 17 and fills buffer cells 0 to 5 in the
			// example above.
			buf((i - startIndex).toInt) = blk.get((i - bs).toInt)
			i += 1
		}
	}

	def fetch(start: Long, end: Long): Array[Option[Double]] = {
		var size = (end / step - start / step).toInt + 1
		val buffer = ArrayHelper.fill[Double](size)

		var pos = 0

		while (pos < numBlocks) {
			if (blocks(pos) != null) {
				fill(blocks(pos), buffer, start, end)
			}
			pos += 1
		}

		buffer
	}

	def fetchLast(): Array[Option[Double]] = {
		val buffer = ArrayHelper.fill[Double](1)

		if (lastValue.isDefined) {
			// This is the value of the latest update call, whatever its timestamp.
			buffer.update(0, lastValue)
		}

		buffer
	}

	def getLastTimeStamp(): Option[Long] = {
		if (lastValueTimeStamp.isDefined) lastValueTimeStamp else None
	}

	override def toString(): String = {
		val buf = new StringBuilder

		var i = 0
		while (i < numBlocks) {
			buf.append(i.toString).append(" => ").append(blocks(i))
			// The slot marked current is the one the next in-range write targets, as long as
			// currentBlock is not null.
			if (i == currentPos) {
				buf.append(" (current)")
			}
			buf.append("\n")
			i += 1
		}

		buf.toString
	}
}
