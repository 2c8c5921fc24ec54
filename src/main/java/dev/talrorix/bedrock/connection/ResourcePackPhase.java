/*
 * Runs the client's half of the Bedrock resource-pack exchange and reports back through a Host,
 * which sends packets, sets the connect stage and fails the connection. onInfo asks the
 * PackHandler to choose packs and moves its answer back onto the event loop. request then opens
 * one Download per accepted pack that is not cached, or answers HAVE_ALL_PACKS at once. Each data
 * info sizes a Download's buffer and asks for chunk 0, and each accepted chunk asks for the next
 * one. When the last pending pack is done the client sends HAVE_ALL_PACKS, and onStack ends the
 * phase with COMPLETED.
 */
package dev.talrorix.bedrock.connection;

import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.PackHandler;
import dev.talrorix.session.ServerTarget;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackClientResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackDataInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;

/**
 * The client's side of the Bedrock resource-pack exchange: answers the packs info, downloads the
 * chosen packs chunk by chunk, hands finished packs to the {@link PackHandler} and answers the
 * stack. Runs on the connection's event loop.
 */
final class ResourcePackPhase
{
	/**
	 * The connection side of the phase: isCurrent is checked before the chosen packs are acted on,
	 * and failPacks receives every fatal mismatch in the announced sizes or in the chunks.
	 */
	interface Host
	{
		boolean isCurrent();
		
		void send(BedrockPacket packet);
		
		void stage(ConnectStage stage);
		
		void failPacks(String detail);
	}
	
	/** One pack being downloaded: its chunks are requested one after another. */
	private static final class Download
	{
		final ResourcePacksInfoPacket.Entry entry;
		/**
		 * Stays null until the pack's data info arrives. Once set it marks the download as
		 * started, so a second data info for the same pack is ignored.
		 */
		byte[] data;
		int chunkCount;
		/**
		 * The only chunk index onChunk accepts next, and the index that requestChunk asks for.
		 */
		int nextChunk;
		/**
		 * The bytes copied so far, which is also the offset where the next chunk goes and the
		 * progress value that chunk must carry.
		 */
		int written;
		
		Download(ResourcePacksInfoPacket.Entry entry)
		{
			this.entry = entry;
		}
	}
	
	private final Host host;
	private final EventLoop loop;
	private final PackHandler handler;
	private final ServerTarget target;
	/**
	 * Holds only the packs still being fetched. An emptied map is what ends the download step.
	 */
	private final Map<UUID, Download> downloads = new HashMap<>();
	/**
	 * Kept for onStack, which passes it to the handler together with the stack.
	 */
	private ResourcePacksInfoPacket info;
	private boolean completed;
	private boolean closed;
	
	ResourcePackPhase(Host host, EventLoop loop, PackHandler handler, ServerTarget target)
	{
		this.host = host;
		this.loop = loop;
		this.handler = handler;
		this.target = target;
	}
	
	void onInfo(ResourcePacksInfoPacket info)
	{
		this.info = info;
		// choose may complete on another thread, so the result runs on the loop. A result that
		// arrives after close or for a connection that is no longer current is dropped.
		this.handler.choose(this.target, info).whenComplete((accepted, error) -> this.loop.execute(() ->
		{
			if (this.closed || !this.host.isCurrent())
			{
				return;
			}
			
			if (error != null)
			{
				this.host.failPacks("choosing packs failed: " + error);
				return;
			}
			
			this.request(info, accepted);
		}));
	}
	
	/** Asks for the accepted packs that are not cached, or tells the server all packs are here. */
	private void request(ResourcePacksInfoPacket info, Set<UUID> accepted)
	{
		List<String> wanted = new ArrayList<>();
		
		for (ResourcePacksInfoPacket.Entry entry : info.getResourcePackInfos())
		{
			// Skips entries with no id, entries not accepted and entries the handler has cached.
			// Checking downloads keeps a duplicate id in the list to one request.
			if (entry.getPackId() != null && accepted.contains(entry.getPackId())
					&& !this.downloads.containsKey(entry.getPackId()) && this.handler.cached(entry) == null)
			{
				this.downloads.put(entry.getPackId(), new Download(entry));
				// The server is asked for each pack as its id and version joined by an underscore.
				wanted.add(entry.getPackId() + "_" + entry.getPackVersion());
			}
		}
		
		// If nothing is left to fetch (every accepted pack cached, or none accepted), the client
		// answers at once and never enters the downloading stage.
		if (wanted.isEmpty())
		{
			this.respond(ResourcePackClientResponsePacket.Status.HAVE_ALL_PACKS, List.of());
			return;
		}
		
		this.host.stage(ConnectStage.DOWNLOADING_PACKS);
		this.respond(ResourcePackClientResponsePacket.Status.SEND_PACKS, wanted);
	}
	
	void onDataInfo(ResourcePackDataInfoPacket dataInfo)
	{
		Download download = this.downloads.get(dataInfo.getPackId());
		
		if (download == null || download.data != null)
		{
			return;
		}
		
		long size = dataInfo.getCompressedPackSize();
		
		// The bound keeps the cast to int and the array allocation within what a Java array can
		// hold. A chunk count of at least one guarantees that at least one chunk is requested.
		if (size < 0 || size > Integer.MAX_VALUE - 8 || dataInfo.getChunkCount() <= 0)
		{
			this.host.failPacks("pack " + dataInfo.getPackId() + " announces " + size + " bytes in "
					+ dataInfo.getChunkCount() + " chunks");
			return;
		}
		
		download.data = new byte[(int) size];
		download.chunkCount = (int) dataInfo.getChunkCount();
		this.requestChunk(download);
	}
	
	void onChunk(ResourcePackChunkDataPacket chunk)
	{
		Download download = this.downloads.get(chunk.getPackId());
		
		if (download == null || download.data == null)
		{
			return;
		}
		
		ByteBuf data = chunk.getData();
		int length = data.readableBytes();
		
		// Example: after chunks 0 and 1 of 1000 bytes each, only chunk 2 with progress 2000 is
		// accepted, and only if its bytes still fit in the buffer.
		if (chunk.getChunkIndex() != download.nextChunk || chunk.getProgress() != download.written
				|| download.written + length > download.data.length)
		{
			this.host.failPacks("pack " + chunk.getPackId() + " sent chunk " + chunk.getChunkIndex()
					+ " out of order or past its size");
			return;
		}
		
		// The absolute getBytes leaves the ByteBuf's reader index untouched.
		data.getBytes(data.readerIndex(), download.data, download.written, length);
		download.written += length;
		download.nextChunk++;
		
		// A pack's chunks are fetched strictly one at a time: the next request goes out only after
		// the previous chunk is accepted.
		if (download.nextChunk < download.chunkCount)
		{
			this.requestChunk(download);
			return;
		}
		
		// Once the announced chunk count has arrived, the buffer must be exactly full. A shorter
		// total fails the pack.
		if (download.written != download.data.length)
		{
			this.host.failPacks("pack " + chunk.getPackId() + " ended at " + download.written + " of "
					+ download.data.length + " bytes");
			return;
		}
		
		// The pack is removed before it is handed over, so the map is empty only after the last
		// pending pack is done.
		this.downloads.remove(chunk.getPackId());
		this.handler.downloaded(download.entry, download.data);
		
		if (this.downloads.isEmpty())
		{
			this.respond(ResourcePackClientResponsePacket.Status.HAVE_ALL_PACKS, List.of());
		}
	}
	
	void onStack(ResourcePackStackPacket stack)
	{
		this.handler.stack(this.info, stack);
		this.completed = true;
		this.respond(ResourcePackClientResponsePacket.Status.COMPLETED, List.of());
	}
	
	boolean completed()
	{
		return this.completed;
	}
	
	void close()
	{
		// Setting closed drops a late choose result. Clearing the map makes any later data info or
		// chunk an ignored unknown pack.
		this.closed = true;
		this.downloads.clear();
	}
	
	private void requestChunk(Download download)
	{
		ResourcePackChunkRequestPacket request = new ResourcePackChunkRequestPacket();
		request.setPackId(download.entry.getPackId());
		request.setPackVersion(download.entry.getPackVersion());
		request.setChunkIndex(download.nextChunk);
		this.host.send(request);
	}
	
	private void respond(ResourcePackClientResponsePacket.Status status, List<String> packIds)
	{
		ResourcePackClientResponsePacket response = new ResourcePackClientResponsePacket();
		response.setStatus(status);
		response.getPackIds().addAll(packIds);
		this.host.send(response);
	}
}
