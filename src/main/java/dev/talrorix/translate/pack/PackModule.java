/*
 * Sets up the session's resource pack handling and runs its build at the end of configuration.
 * Bedrock entity, item, skin and dimension packets go to the pack helpers, which keep entity
 * visuals and skins in step with the packs. The configuration hook hands off to prepare, which
 * starts a wait timer and parses on the worker executor. Each result hops back to the session
 * executor: onParsed sends the content and starts the build, onBuilt applies the built pack on the
 * client thread, and retryMinimal falls back to fonts only. All these paths share one done future,
 * and only the first completion releases the join.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.item.ItemModelHook;
import dev.talrorix.translate.pack.client.ClientPacks;
import dev.talrorix.translate.pack.client.PackDataPayload;
import dev.talrorix.translate.pack.content.BedrockPack;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.resources.Identifier;

import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerUpdateEntityOverridesPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;

/**
	Applies the session's own resource packs: the server's packs are parsed and built into one client pack in the
	background, and the client applies it. When the build is not ready within the wait budget the join goes on and
	the pack applies in game once ready; when the full pack fails to load, a fonts-only pack is tried instead.
*/
public final class PackModule implements TranslatorModule {
	/** How long the join waits for the session's packs before going on without them. */
	static final long CONFIG_BUDGET_MS = 25_000;

	/**
	 * Carries the parse result from the worker back to the session executor; when visuals is
	 * false, plannedItems is an empty map and no icon planning ran.
	 */
	private record Parsed(PackContent content, boolean visuals, Map<String, Identifier> plannedItems) {
	}

	@Override
	public void register(TranslatorRegistry registry) {
		// Client-side pack hooks are set up once, before any packet handler is attached.
		ClientPacks.register();
		registry.onJava(ServerboundResourcePackPacket.class, PackModule::onPackStatus);
		// The item definitions from the registry packet are handed on as a list, so the handler
		// never sees the packet itself.
		registry.onBedrock(ItemComponentPacket.class, (session, packet) -> PackItems.onItemRegistry(session, packet.getItems()));
		registry.onBedrock(AddEntityPacket.class, PackEntities::onAddEntity);
		registry.onBedrock(AddPlayerPacket.class, PackEntities::onAddPlayer);
		registry.onBedrock(SetEntityDataPacket.class, PackEntities::onSetEntityData);
		// After the entity is dropped, skins that no tracked entity still uses are released, in
		// that order.
		registry.onBedrock(RemoveEntityPacket.class, (session, packet) -> {
			PackEntities.onRemoveEntity(session, packet);
			PackSkins.releaseForgotten(session);
		});
		registry.onBedrock(AnimateEntityPacket.class, PackEntities::onAnimateEntity);
		registry.onBedrock(PlayerUpdateEntityOverridesPacket.class, PackModule::onPropertyOverride);
		// A dimension change resets all tracked pack entity state, which then frees every skin
		// those entities held.
		registry.onBedrock(ChangeDimensionPacket.class, (session, packet) -> {
			PackEntities.reset(session);
			PackSkins.releaseForgotten(session);
		});
		registry.onBedrock(PlayerListPacket.class, PackSkins::onPlayerList);
		registry.onBedrock(PlayerSkinPacket.class, PackSkins::onPlayerSkin);
	}

	@Override
	public void loadData() throws Exception {
		// Loads the entity and texture override data and registers the pack info command.
		PackEntities.loadData();
		TextureOverrides.loadData();
		PackInfoCommand.register();
	}

	private static void onPropertyOverride(TalrorixSession session, PlayerUpdateEntityOverridesPacket packet) {
		// Entities are looked up by unique id; an override for an entity that is not tracked is
		// ignored.
		TrackedEntity entity = session.state(EntityTracker.class).byUniqueId(packet.getEntityUniqueId());
		if (entity != null) {
			PackEntities.sync(session, entity);
		}
	}

	private static boolean onPackStatus(TalrorixSession session, ServerboundResourcePackPacket packet) {
		// The counter key ends with the lowercased action name, so an action named ACCEPTED counts
		// under pack.sessionPack.status.accepted.
		DebugStats.inc("pack.sessionPack.status." + packet.action().name().toLowerCase(Locale.ROOT));
		return true;
	}

	@Override
	public CompletableFuture<Void> beforeFinishConfiguration(TalrorixSession session) {
		PackState state = PackState.of(session);
		PackNegotiation negotiation = state.negotiation();
		CompletableFuture<Void> done = new CompletableFuture<>();
		// A session that negotiated no packs skips prepare entirely and gets no wait timer.
		if (negotiation == null) {
			// Nothing negotiated: join unchanged and remove whatever session pack was applied.
			state.applyStatus("no packs");
			removeSessionPack(done);
			return done;
		}
		prepare(session, negotiation, negotiation.loading(), CONFIG_BUDGET_MS, done);
		return done;
	}

	/**
		Waits at most {@code budgetMs} for the packs before completing {@code done}; the parse and build go on past
		that and their pack is applied in game when ready.
	*/
	static void prepare(TalrorixSession session, PackNegotiation negotiation, CompletableFuture<PackContent> loading, long budgetMs, CompletableFuture<Void> done) {
		PackState state = PackState.of(session);
		// The configured glyph scale is held in range: 8 becomes 4, and 0.05 becomes 0.125.
		float scale = Math.clamp(TalrorixConfig.get().packGlyphScale, 0.125f, 4f);
		// The block properties are copied here on the session thread, so the worker builds from a
		// fixed snapshot; with no start game data the list is empty.
		List<BlockPropertyData> blocks = session.startGame() == null ? List.of() : List.copyOf(session.startGame().getBlockProperties());
		// The build gets 8 s less than the join wait, with a 1 s floor. A 25000 ms budget gives
		// 17000 ms, while a 5000 ms budget gives max(1000, -3000), which is 1000 ms, before the
		// conversion to nanoseconds.
		long buildDeadline = System.nanoTime() + Math.max(1000, budgetMs - 8000) * 1_000_000L;
		// Bounded wait: on timeout the join proceeds and the prepared pack arrives in game later.
		CompletableFuture.delayedExecutor(budgetMs, TimeUnit.MILLISECONDS, session.executor()).execute(() -> {
			// If a result already released the join, or the session closed, the timer does
			// nothing.
			if (done.isDone() || session.isClosed()) {
				return;
			}
			// The late flag later makes setStatus note that an applied pack arrived in game.
			state.late(true);
			DebugStats.inc("pack.sessionPack.late");
			Talrorix.LOG.warn("The server's resource packs are not applied after {} s; joining now, they apply in game when ready", budgetMs / 1000);
			done.complete(null);
		});
		// Parse on the worker, then continue on the session executor.
		loading.thenApplyAsync(content -> {
			// Visuals need all three conditions: negotiation allows them, content exists, and its
			// stack is not empty. Otherwise icon planning is skipped.
			boolean visuals = negotiation.visualsAllowed() && content != null && !content.stack.isEmpty();
			return new Parsed(content, visuals, visuals ? ItemIcons.plan(content) : Map.of());
		}, PackWorkers.executor()).whenComplete((parsed, error) -> session.executor().execute(() -> {
			// A failure in loading or in planning lands here and releases the join without a pack.
			if (error != null || parsed == null) {
				Talrorix.LOG.error("Preparing the session resource pack failed; continuing without it", error);
				state.applyStatus("failed to prepare");
				done.complete(null);
				return;
			}
			onParsed(session, state, parsed, scale, blocks, buildDeadline, done);
		}));
	}

	private static void onParsed(TalrorixSession session, PackState state, Parsed parsed, float scale, List<BlockPropertyData> blocks, long buildDeadline, CompletableFuture<Void> done) {
		if (session.isClosed()) {
			done.complete(null);
			return;
		}
		// Only logs; it does not change what gets applied.
		reportUnsupported(parsed.content);
		// When visuals are off, the translated texts stay available through the content while any
		// applied pack is removed.
		if (!parsed.visuals) {
			// Texts still flow; the applied session pack is removed.
			state.applyStatus(parsed.content == null || parsed.content.stack.isEmpty() ? "no packs" : "declined (texts only)");
			removeSessionPack(done);
			return;
		}
		// The planned item models are stored before registerAll, which runs again in onBuilt once
		// the built result exists.
		state.plannedItemModels(parsed.plannedItems);
		PackItems.registerAll(session);
		PackSounds.register(session, parsed.content, Map.of());
		// The content payload reaches the client before the slow build starts.
		session.sendJava(new ClientboundCustomPayloadPacket(new PackDataPayload(session, parsed.content)));
		state.sentContent(parsed.content);
		PackEntities.resyncAll(session);
		// The pack content is sent first, then the expensive pack build runs on the worker.
		CompletableFuture.supplyAsync(() -> SessionPackBuilder.build(parsed.content, scale, true, blocks, buildDeadline), PackWorkers.executor())
				.whenComplete((result, error) -> session.executor().execute(() -> onBuilt(session, state, parsed.content, result, error, scale, done)));
	}

	private static void onBuilt(TalrorixSession session, PackState state, PackContent content, SessionPackBuilder.Result result, Throwable error, float scale, CompletableFuture<Void> done) {
		if (session.isClosed()) {
			done.complete(null);
			return;
		}
		// A failed build unregisters the items that onParsed registered from the planned models.
		if (error != null || result == null) {
			Talrorix.LOG.error("Building the session resource pack failed; continuing without it", error);
			state.applyStatus("failed to prepare");
			PackItems.unregisterAll(session);
			done.complete(null);
			return;
		}
		// The result is stored first; item registration then runs again, and sounds are now
		// registered with the built sound map.
		state.built(result);
		PackItems.registerAll(session);
		PackSounds.register(session, content, result.sounds());
		// An empty build still removes any pack left applied from an earlier session.
		if (result.isEmpty()) {
			state.applyStatus("nothing to apply");
			removeSessionPack(done);
			return;
		}
		Minecraft minecraft = PackWorkers.clientOrNull();
		if (minecraft == null) {
			// No client to apply the pack on.
			state.applyStatus("no client");
			done.complete(null);
			return;
		}
		minecraft.execute(() -> {
			// Another session may have become current between scheduling and running, so the apply
			// is dropped.
			if (!stillCurrent(session)) {
				done.complete(null);
				return;
			}
			// This is checked before apply, since a matching hash means the pack from the previous
			// server is already in place.
			boolean kept = SessionPacks.isApplied(result.hash());
			SessionPacks.apply(result).whenComplete((ignored, failure) -> {
				if (failure == null) {
					setStatus(session, state, kept ? "applied (kept from the previous server)" : "applied");
					if (!session.isClosed()) {
						// The item refresh goes back to the session executor because this callback
						// may run on another thread.
						session.executor().execute(() -> PackItems.refreshIfChanged(session));
					}
					done.complete(null);
					return;
				}
				Talrorix.LOG.warn("The session resource pack failed to load ({}); retrying with fonts only", failure.getMessage());
				DebugStats.inc("pack.sessionPack.failed");
				// The failure path leaves done pending; retryMinimal completes it on every branch.
				retryMinimal(session, state, content, scale, done);
			});
		});
	}

	// After the full pack failed to load, a minimal fonts-only pack is built and applied instead.
	private static void retryMinimal(TalrorixSession session, PackState state, PackContent content, float scale, CompletableFuture<Void> done) {
		// The fallback build passes false with no block properties and no deadline.
		CompletableFuture.supplyAsync(() -> SessionPackBuilder.build(content, scale, false, List.of()), PackWorkers.executor()).whenComplete((minimal, error) -> {
			if (session.isClosed()) {
				done.complete(null);
				return;
			}
			// The minimal pack carries no item models or sounds, so their registrations are dropped.
			session.executor().execute(() -> {
				// This cleanup is queued on the session executor, while the checks below go on at
				// once on the callback's thread.
				PackItems.unregisterAll(session);
				session.state(dev.talrorix.translate.sound.PackSounds.class).clear();
				if (minimal != null) {
					state.built(minimal);
				}
			});
			// A missing, failed or empty minimal pack ends with status failed.
			if (error != null || minimal == null || minimal.isEmpty()) {
				setStatus(session, state, "failed");
				done.complete(null);
				return;
			}
			Minecraft.getInstance().execute(() -> {
				if (!stillCurrent(session)) {
					done.complete(null);
					return;
				}
				// Whether this apply succeeds or fails, the join is released.
				SessionPacks.apply(minimal).whenComplete((ignored, failed) -> {
					setStatus(session, state, failed == null ? "applied (fonts only, the full pack failed)" : "failed");
					done.complete(null);
				});
			});
		});
	}

	/** Whether the session is still open and the current one. */
	private static boolean stillCurrent(TalrorixSession session) {
		// The session is compared by identity with the manager's current session.
		return !session.isClosed() && SessionManager.current() == session;
	}

	/** Logs the pack features that are not drawn or only partly drawn. */
	private static void reportUnsupported(PackContent content) {
		if (content == null || content.stack.isEmpty()) {
			return;
		}
		if (!content.attachables.isEmpty()) {
			Talrorix.LOG.debug("{} attachable(s): custom items draw their 3D models in third person; first-person hands and vanilla items keep Java's look",
					content.attachables.size());
		}
		// The ids are sorted so the log is stable; with 10 overrides the log shows the first 8
		// followed by "...".
		List<String> vanillaOverrides = content.entities.keySet().stream().filter(PackOverrides::vanilla).sorted().toList();
		if (!vanillaOverrides.isEmpty()) {
			DebugStats.add("pack.entities.vanillaOverrides", vanillaOverrides.size());
			List<String> drawn = vanillaOverrides.stream().filter(id -> PackOverrides.drawsOverlays(content, id)).toList();
			Talrorix.LOG.debug("The packs redefine {} vanilla client entities ({}); Java keeps its own models and draws the packs' added controllers on {}",
					vanillaOverrides.size(), vanillaOverrides.size() > 8 ? vanillaOverrides.subList(0, 8) + "..." : vanillaOverrides, drawn);
		}
		int particles = 0;
		// Particle JSON files are counted across every pack in the stack.
		for (BedrockPack pack : content.stack.topToBottom()) {
			particles += pack.list("particles", ".json").size();
		}
		if (particles > 0) {
			Talrorix.LOG.debug("{} custom particle effect(s) are not drawn", particles);
		}
		// The "ui" count may be absent, so the check defaults it to 0.
		if (content.fileCounts.getOrDefault("ui", 0) > 0) {
			Talrorix.LOG.debug("The packs restyle Bedrock's JSON UI ({} files); Java keeps its own screens", content.fileCounts.get("ui"));
		}
	}

	/** Sets the status line on the session executor, noting a late in-game apply. */
	private static void setStatus(TalrorixSession session, PackState state, String status) {
		if (session.isClosed()) {
			return;
		}
		// With late set, "applied" becomes "applied, in game (the join did not wait)", while
		// "failed" is kept as it is.
		session.executor().execute(() -> state.applyStatus(state.late() && status.startsWith("applied") ? status + ", in game (the join did not wait)" : status));
	}

	/**
	 * The join is released only after the pack is removed on the client thread, or at once when
	 * there is no client.
	 */
	private static void removeSessionPack(CompletableFuture<Void> done) {
		Minecraft minecraft = PackWorkers.clientOrNull();
		if (minecraft == null) {
			done.complete(null);
			return;
		}
		minecraft.execute(() -> {
			SessionPacks.removeApplied();
			done.complete(null);
		});
	}

	@Override
	public void onSessionStart(TalrorixSession session) {
		// The session is marked as started in its pack state.
		PackState.of(session).started(true);
	}

	@Override
	public void onSessionEnd(TalrorixSession session) {
		// Session end clears the global item model hook, the shaped blocks and the pack caches,
		// and schedules a later clear of the client packs.
		ItemModelHook.clear();
		PackBlocks.forgetShaped(session);
		BedrockPacks.forget(session);
		ClientPacks.clearLater(session);
	}
}
