package com.daldatix.timeseriesstore.model

/**
  * A roll up block which manages a block of data whose values are the sum of its values, together with the number
  * of values, min and max. This allows a consumer to make reasonable estimates of the original data, should they no
  * longer be available.
  *
  * @param sum Block containing the sum of the data.
  * @param count Block containing the number of data.
  * @param min Block containing the minimum values.
  * @param max Block containing the maximum values.
  */
case class RollupNumericBlock(sum: NumericBlock, count: NumericBlock, min: NumericBlock, max: NumericBlock)
  extends NumericBlock {
  // Start time and size delegate to sum, so all four blocks must line up with it.
  require(List(count, min, max)
    .forall(_.size == sum.size), "all blocks must have the same size")
  require(List(count, min, max)
    .forall(_.startTime == sum.startTime), "all blocks must have the same start")

  /**
    * The start time of this block.
    *
    * @return
    */
  override def startTime: Long = sum.startTime

  /**
    * The number of points of the block.
    *
    * @return
    */
  override def size: Int = sum.size

  /**
    * The number of bytes used by the data structures contained in this block.
    *
    * @return
    */
  override def byteCount: Int = 2 + sum.byteCount + count.byteCount + min.byteCount + max.byteCount

  /**
    * Gets the value of the data point at the given position.
    *
    * @param pos Position.
    * @return
    */
  override def get(pos: Int): Double = sum.get(pos)

  /**
    * Gets the value of the data point at the given position for the given aggregate function
    * (0 = sum, 1 = count, 2 = min, 3 = max).
    *
    * @param pos Position.
    * @param aggr Aggregate function to get the value for.
    * @return
    */
  override def get(pos: Int, aggr: Int): Double = {
    // Any aggr outside 0 to 3 throws a MatchError.
    aggr match {
      case NumericBlock.Sum =>
        sum.get(pos)
      case NumericBlock.Count =>
        count.get(pos)
      case NumericBlock.Min =>
        min.get(pos)
      case NumericBlock.Max =>
        max.get(pos)
    }
  }

  /**
   * This merges block into all four aggregates in place. The block must match the start time and
   * size of sum.
   */
  def rollup(block: NumericBlock) = {
    require(sum.startTime == block.startTime, s"invalid start time: ${sum.startTime} != ${block.startTime}")
    require(sum.size == block.size, s"invalid size: ${sum.size} != ${block.size}")

    // Each inner block is cast to ArrayNumericBlock. Any other block type, such as a
    // ConstantNumericBlock, throws a ClassCastException here.
    sum.asInstanceOf[ArrayNumericBlock].add(block, NumericBlock.Sum)
    count.asInstanceOf[ArrayNumericBlock].add(block, NumericBlock.Count)
    min.asInstanceOf[ArrayNumericBlock].min(block, NumericBlock.Min)
    max.asInstanceOf[ArrayNumericBlock].max(block, NumericBlock.Max)
  }

  /**
    * Attempts to compress inner blocks, if they are compressible (i.e. array based blocks).
    * @return
    */
  def compress() : RollupNumericBlock = {
    // This returns a new RollupNumericBlock, and this instance keeps its own inner blocks.
    val s = NumericBlock.compressIfNeeded(sum)
    val c = NumericBlock.compressIfNeeded(count)
    val mn = NumericBlock.compressIfNeeded(min)
    val mx = NumericBlock.compressIfNeeded(max)
    RollupNumericBlock(s, c, mn, mx)
  }
}

object RollupNumericBlock {
  /**
   * Four separate arrays with the same start and size are built, so the constructor checks always
   * pass.
   */
  def empty(start: Long, size: Int) : RollupNumericBlock = {
    val sum = new ArrayNumericBlock(start, size)
    val count = new ArrayNumericBlock(start, size)
    val min = new ArrayNumericBlock(start, size)
    val max = new ArrayNumericBlock(start, size)
    new RollupNumericBlock(sum, count, min, max)
  }
}
