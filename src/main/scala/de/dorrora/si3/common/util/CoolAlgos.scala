package de.dorrora.si3.common.util

object CoolAlgos {

	/**
		* Some measurement - data is collected in an array.
		* Measurements are structured in seq of consistent incremented seq of numbers
		* how log is the longest one?
		* @param it the seq of numbers
		* @return length of the longest seq of consistent incremented numbers
		*/
	def findMaxSizeOfConsistentIncrementedSeq(it: Iterator[Int]): Int = {
		// Empty input returns 0.
		var max = 0
		var cur = 0
		var prev = 0
		it.foreach { i =>
			// Only a step of exactly +1 extends a run; repeats or drops start a new one. For
			// 3,4,5,9 the run of 3 is recorded at 9.
			if (i - 1 == prev) {
				cur += 1
			} else {
				// before we continue with a new streak, we check if the current was the longest streak
				if (cur > max) {
					max = cur
				}
				cur = 1
			}
			prev = i
		}
		if (cur > max) {
			max = cur
		}
		max
	}
}
