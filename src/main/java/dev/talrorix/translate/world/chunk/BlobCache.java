package dev.talrorix.translate.world.chunk;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import io.netty.buffer.ByteBufUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.cloudburstmc.protocol.bedrock.packet.ClientCacheBlobStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheMissResponsePacket;

/**
 * Client-side state of the Bedrock chunk blob cache. Chunks are held until
 * every blob they use is known. Unknown blobs are requested on the next flush,
 * and a blob with a wrong hash is requested again.
 */
public final class BlobCache {

	private static final int MAX_BLOBS = 4096;

	private static final int MAX_PER_PACKET = 1024;

	private final Long2ObjectLinkedOpenHashMap<byte[]> blobs = new Long2ObjectLinkedOpenHashMap<>();

	private final LongLinkedOpenHashSet missing = new LongLinkedOpenHashSet();

	private final LongLinkedOpenHashSet requested = new LongLinkedOpenHashSet();

	private final LongLinkedOpenHashSet acks = new LongLinkedOpenHashSet();

	private final List<Waiter> waiters = new ArrayList<>();

	private boolean reported;

	public BlobCache() {
		// Id 0 starts out known as an empty blob, so it adds no bytes to a concatenation.
		blobs.put(0L, new byte[0]);
	}

	/**
	 * Await the concatenation of all listed blobs. Request flushes are the
	 * caller's job.
	 */
	public CompletableFuture<byte[]> concat(LongList ids) {
		// Logged only once for each cache.
		if (!reported) {
			reported = true;
			Talrorix.LOG.debug("Bedrock server uses the chunk blob cache although Talrorix reported no cache support");
		}
		long[] arr = ids.toLongArray();
		CompletableFuture<byte[]> future = new CompletableFuture<>();
		for (long id : arr) {
			if (blobs.containsKey(id)) {
				// Known again (e.g. a resent chunk): must be acked once more.
				acks.add(id);
			} else if (!requested.contains(id)) {
				missing.add(id);
			}
		}
		var waiter = new Waiter(arr, future);
		if (!tryComplete(waiter)) {
			waiters.add(waiter);
		}
		return future;
	}

	/** Store the blobs of a miss response, drop the rest, complete waiters. */
	public void onMissResponse(ClientCacheMissResponsePacket packet) {
		for (var entry : packet.getBlobs().long2ObjectEntrySet()) {
			long id = entry.getLongKey();
			// Only blobs this cache asked for are stored, so unrequested or repeated entries are
			// ignored.
			if (!requested.remove(id)) {
				continue;
			}
			byte[] bytes = ByteBufUtil.getBytes(entry.getValue());
			// A corrupt blob must not poison the chunk.
			if (XxHash64.hash(bytes) != id) {
				DebugStats.inc("world.badBlobs");
				Talrorix.LOG.debug("Discarding chunk blob {} with a wrong hash", Long.toUnsignedString(id));
				missing.add(id);
				continue;
			}
			blobs.put(id, bytes);
			acks.add(id);
			// Eviction follows insertion order, oldest first, never drops id 0, and keeps at most
			// 4096 blobs.
			while (blobs.size() > MAX_BLOBS) {
				if (blobs.firstLongKey() == 0L) {
					blobs.getAndMoveToLast(0L);
				}
				blobs.removeFirst();
			}
		}
		// A waiter is removed once all of its blobs are present and its future is completed.
		waiters.removeIf(this::tryComplete);
	}

	/** Send the pending ACKs and NAKs, at most 1024 ids of each per packet. */
	public void flush(TalrorixSession session) {
		if (!waiters.isEmpty()) {
			// Drops waiters whose futures were already completed or cancelled elsewhere.
			waiters.removeIf(w -> w.future().isDone());
		}
		// Loops until both sets are empty, so 2500 NAKs go out in three packets of 1024, 1024 and
		// 452. A NAKed id moves into requested so its response is accepted.
		while (!missing.isEmpty() || !acks.isEmpty()) {
			var packet = new ClientCacheBlobStatusPacket();
			for (int i = 0; i < MAX_PER_PACKET && !missing.isEmpty(); i++) {
				long id = missing.removeFirstLong();
				packet.getNaks().add(id);
				requested.add(id);
			}
			for (int i = 0; i < MAX_PER_PACKET && !acks.isEmpty(); i++) {
				packet.getAcks().add(acks.removeFirstLong());
			}
			session.sendBedrock(packet);
		}
	}

	/**
	 * Stored blobs and the reported flag are kept. Pending futures are dropped without being
	 * completed.
	 */
	public void clear() {
		waiters.clear();
		missing.clear();
		requested.clear();
		acks.clear();
	}

	private boolean tryComplete(Waiter waiter) {
		var buf = new ByteArrayOutputStream();
		for (long id : waiter.ids()) {
			byte[] blob = blobs.get(id);
			if (blob == null) {
				if (!requested.contains(id)) {
					missing.add(id);
				}
				return false;
			}
			buf.writeBytes(blob);
		}
		waiter.future().complete(buf.toByteArray());
		return true;
	}

	private record Waiter(long[] ids, CompletableFuture<byte[]> future) {}
}
