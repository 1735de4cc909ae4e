package com.velribex.gg;

public final class Manifest {
	/**
	 * Permission names carry the package prefix so they stay unique across apps.
	 */
	public static final class permission {
		/**
		 * Permission to receive Google Cloud Messaging.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.velribex.gg.permission.C2D_MESSAGE";
	}
}
