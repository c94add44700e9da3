// Stand-in for Minecraft's BlockPos (class_2338): only the members this mod calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class class_2338 extends class_2382 {
	// Packed as a long: x in the top 26 bits, z in the next 26, y in the low 12.
	private static final int BITS_XZ = 26;
	private static final int BITS_Y = 12;
	private static final long MASK_XZ = (1L << BITS_XZ) - 1;
	private static final long MASK_Y = (1L << BITS_Y) - 1;
	private static final int SHIFT_Z = BITS_Y;
	private static final int SHIFT_X = BITS_Y + BITS_XZ;

	public static final class_9139<ByteBuf, class_2338> field_48404 = class_9139.method_56437(
			(buf, pos) -> buf.writeLong(pos.method_10063()), buf -> method_10092(buf.readLong()));

	public static final class_2338 field_10980 = new class_2338(0, 0, 0);

	public class_2338(int x, int y, int z) {
		super(x, y, z);
	}

	public class_2338(class_2382 v) {
		this(v.method_10263(), v.method_10264(), v.method_10260());
	}

	public static long method_10064(int x, int y, int z) {
		return ((x & MASK_XZ) << SHIFT_X) | ((z & MASK_XZ) << SHIFT_Z) | (y & MASK_Y);
	}

	public static int method_10061(long packed) {
		return (int) (packed << (64 - SHIFT_X - BITS_XZ) >> (64 - BITS_XZ));
	}

	public static int method_10071(long packed) {
		return (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
	}

	public static int method_10083(long packed) {
		return (int) (packed << (64 - SHIFT_Z - BITS_XZ) >> (64 - BITS_XZ));
	}

	public static class_2338 method_10092(long packed) {
		return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
	}

	public long method_10063() {
		return method_10064(method_10263(), method_10264(), method_10260());
	}

	public static class_2338 method_49637(double x, double y, double z) {
		return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
	}

	public static class_2338 method_49638(class_2374 pos) {
		return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215());
	}

	public class_2338 method_10069(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? this
				: new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
	}

	public class_243 method_46558() {
		return class_243.method_24953(this);
	}

	public class_2338 method_10084() {
		return method_10093(class_2350.field_11036);
	}

	public class_2338 method_10086(int n) {
		return method_10079(class_2350.field_11036, n);
	}

	public class_2338 method_10074() {
		return method_10093(class_2350.field_11033);
	}

	public class_2338 method_10067() {
		return method_10093(class_2350.field_11039);
	}

	public class_2338 method_10093(class_2350 dir) {
		return method_10079(dir, 1);
	}

	public class_2338 method_10079(class_2350 dir, int n) {
		return method_10069(dir.method_10148() * n, dir.method_10164() * n, dir.method_10165() * n);
	}

	public class_2338 method_10062() {
		return this;
	}

	public class_2339 method_25503() {
		return new class_2339(method_10263(), method_10264(), method_10260());
	}

	// Every position of the box between the two corners (both inclusive), x fastest, then y, then z.
	public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
		return method_10094(Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()),
				Math.min(a.method_10260(), b.method_10260()), Math.max(a.method_10263(), b.method_10263()),
				Math.max(a.method_10264(), b.method_10264()), Math.max(a.method_10260(), b.method_10260()));
	}

	public static Iterable<class_2338> method_10094(int x0, int y0, int z0, int x1, int y1, int z1) {
		int sx = x1 - x0 + 1, sy = y1 - y0 + 1, sz = z1 - z0 + 1;
		long total = sx <= 0 || sy <= 0 || sz <= 0 ? 0 : (long) sx * sy * sz;
		return () -> new Iterator<>() {
			private long i;

			@Override
			public boolean hasNext() {
				return i < total;
			}

			@Override
			public class_2338 next() {
				if (i >= total) throw new NoSuchElementException();
				long n = i++;
				int x = (int) (n % sx);
				int y = (int) (n / sx % sy);
				int z = (int) (n / sx / sy);
				// Each step yields a new position; Minecraft's iterate reuses one mutable
				// position, so a position kept past its step needs toImmutable there.
				return new class_2338(x0 + x, y0 + y, z0 + z);
			}
		};
	}

	public static class class_2339 extends class_2338 {
		public class_2339() {
			this(0, 0, 0);
		}

		public class_2339(int x, int y, int z) {
			super(x, y, z);
		}

		public class_2339 method_10103(int x, int y, int z) {
			method_20787(x);
			method_10099(y);
			method_20788(z);
			return this;
		}

		public class_2339 method_10102(double x, double y, double z) {
			return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
		}

		public class_2339 method_10098(class_2350 dir) {
			return method_10104(dir, 1);
		}

		public class_2339 method_10104(class_2350 dir, int n) {
			return method_10103(method_10263() + dir.method_10148() * n, method_10264() + dir.method_10164() * n,
					method_10260() + dir.method_10165() * n);
		}

		// A mutable position hands out fresh positions from its offset methods, like Minecraft's.
		@Override
		public class_2338 method_10069(int dx, int dy, int dz) {
			return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
		}

		@Override
		public class_2338 method_10062() {
			return new class_2338(this);
		}
	}
}
