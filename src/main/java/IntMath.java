public final class IntMath {

	static {
		int[] sinTable = new int[] { 0, 173, 342, 500, 642, 766, 866,
				939, 984, 1000, 984, 939, 866, 766, 642, 500, 342, 173, 0, -174,
				-343, -500, -643, -767, -867, -940, -985, -1000, -985, -940, -867,
				-767, -643, -500, -343, -174, -1, 173, 342 };
		int[] cosTable = new int[] { 1000, 984, 939, 866, 766, 642,
				500, 342, 173, 0, -174, -343, -500, -643, -767, -867, -940, -985,
				-1000, -985, -940, -867, -767, -643, -500, -343, -174, -1, 173,
				342, 500, 642, 766, 866, 939, 984, 1000, 984, 939 };
	}

	/**
	 * Integer square root for the distance checks. A negative input gives the negated root of its
	 * absolute value.
	 */
	public static int sqrt(int num) {
		int isneg = 0;
		int root = 0;
		int quotient = 0;
		if (num == 0)
			return 0;
		if (num < 0) {
			isneg = 1;
			num = -num;
		}
		try {

			// initial guess from the decimal magnitude
			int range = 10;
			// The first guess is the smallest power of ten whose square reaches num, at most ten
			// times the root, so ten Newton steps reach the root.
			while (range < 1000000000) {
				if (num / range <= range) {
					root = range;
					quotient = num / root;
					break;
				}
				range = range * 10;
			}
		} catch (Exception e) {
			System.out.println("Alex  " + e);
		}
		try {

			// Ten halving steps: for num 50, the guess starts at 10 and gives 7, rounded down.
			for (int i = 0; i < 10; i++) {
				root = (root + quotient) / 2;
				quotient = num / root;
			}

		} catch (Exception e) {
			System.out.println("Robin   " + e + "   " + num);
		}
		if (isneg == 1)
			return -root;
		else
			return root;
	}
}
