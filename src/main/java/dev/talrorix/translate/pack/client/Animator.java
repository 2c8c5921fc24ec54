/*
 * Drives one client entity's animations each frame. tick walks the entity's animate list and
 * weighs each entry by its condition. Each entry either plays an animation or steps a controller
 * state machine, adding sampled bone channels onto a cleared BonePose. Playback times live in the
 * playing map and controller state in controllers, both keyed by entry name, with nested
 * controllers keyed as parent/child. Both maps are pruned when their entry goes inactive. A
 * one-shot started by playOnce runs last each tick at full weight, can pause one controller, and
 * may move it to a new state when it ends.
 */
package dev.talrorix.translate.pack.client;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.model.Animation;
import dev.talrorix.translate.pack.model.AnimationController;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.Molang;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import team.unnamed.mocha.runtime.Scope;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.Value;

/** Evaluates a client entity's animate list: plain animations, animation controllers with
 *  transitions and blend-overs, nested controllers, and the one-shot entity_animation event. */
final class Animator {
    /**
     * Playback clock for one animation slot: time includes the start delay; finished is set only
     * when a ONCE animation runs past its length; playedThrough is set once the sample time
     * reaches the length and play never clears it.
     */
    private static final class Playing {
        double time;
        boolean finished;
        boolean playedThrough;
    }

    /** one running controller's state and its animation times */
    private static final class Controller {
        String state;
        Map<String, Playing> animations = new HashMap<>();
        // the state being left, mid blend-over, with its animation times
        String fadingState;
        Map<String, Playing> fadingAnimations = Map.of();
        /**
         * fadeTotal is the blend length and fadeLeft counts down from it by each delta; their
         * ratio is the leaving state's weight.
         */
        double fadeTotal;
        double fadeLeft;
    }

    /** a server-triggered playback running on top of the animate list (entity_animation) */
    private record OneShot(Animation animation, Molang.Expr stop, String controller, String nextState) {}

    private final ClientEntity entity;
    private final PackContent content;
    /**
     * Times for plain animations on the top-level animate list, keyed by entry name rather than by
     * resolved id.
     */
    private final Map<String, Playing> playing = new HashMap<>();
    /**
     * Keyed by the animate entry name for top-level controllers, and by parent key plus "/" plus
     * entry name for nested ones, as built in playState.
     */
    private final Map<String, Controller> controllers = new HashMap<>();
    private OneShot oneShot;
    /**
     * One clock reused by every one-shot; playOnce resets it.
     */
    private final Playing oneShotTime = new Playing();
    /**
     * Scratch outputs for channel sampling, overwritten for each bone in play; an absent channel
     * is passed to the pose as null instead.
     */
    private final float[] rotation = new float[3];
    private final float[] position = new float[3];
    private final float[] scale = new float[3];

    Animator(ClientEntity entity, PackContent content) {
        this.entity = entity;
        this.content = content;
    }

    /** advances every active animation by the frame's delta and accumulates onto the pose */
    void tick(Scope scope, MutableObjectBinding query, double delta, BonePose pose) {
        // The pose is rebuilt from nothing each tick, so every contribution below accumulates onto
        // an empty pose.
        pose.bones.clear();
        Set<String> active = new HashSet<>();
        for (var entry : entity.animate()) {
            // The condition's numeric value is the entry weight, so a condition yielding 0.5 plays
            // the entry at half strength; a blank condition means full weight.
            float weight = entry.condition().isBlank() ? 1f : (float) Molang.compile(entry.condition()).number(scope);
            if (weight <= 0) continue;
            // Only entries that pass their condition count as active; a skipped entry loses its
            // times and controller state in the pruning after the loop.
            active.add(entry.name());
            // The entity's own animation table maps the entry name to a full id; an unmapped name
            // is used as the id itself.
            String target = entity.animations().get(entry.name());
            if (target == null) target = entry.name();
            String lower = target.toLowerCase(Locale.ROOT);
            AnimationController controller = content.animationControllers.get(lower);
            if (controller != null) {
                // the controller named by the running one-shot is paused until the one-shot ends
                if (oneShot != null && oneShot.controller != null
                        && oneShot.controller.equalsIgnoreCase(entry.name())) continue;
                runController(entry.name(), controller, scope, query, delta, weight, pose);
            } else {
                // Ids that resolve to neither a controller nor an animation are skipped without
                // any effect.
                Animation animation = animation(lower);
                if (animation != null) {
                    play(playing.computeIfAbsent(entry.name(), key -> new Playing()), animation,
                            scope, query, delta, weight, pose);
                }
            }
        }
        // inactive entries are dropped, so they restart from zero when active again
        playing.keySet().retainAll(active);
        // A controller survives when its key equals an active name or starts with one followed by
        // "/", so nested controllers live as long as their top-level entry; e.g. "a/b" survives
        // while "a" is active.
        controllers.keySet().removeIf(key -> active.stream()
                .noneMatch(name -> key.equals(name) || key.startsWith(name + "/")));
        // Runs after the animate list, so the one-shot's channels are added last and its finished
        // flags overwrite those written by controllers this tick.
        if (oneShot != null) runOneShot(scope, query, delta, pose);
    }

    /** the server's entity_animation event: plays the animation once on top of the animate list until
     *  the stop expression holds or the animation finishes. Unknown ids are counted and ignored. */
    void playOnce(String animationId, String stopExpression, String controller, String nextState) {
        Animation animation = animation(animationId == null ? "" : animationId.toLowerCase(Locale.ROOT));
        if (animation == null) {
            // An unknown id leaves any one-shot already running untouched.
            DebugStats.inc("pack.animations.unknownServerAnimation");
            return;
        }
        // Any running one-shot is replaced outright; blank optional arguments become null, and the
        // controller and next state are lowercased for the lookups in tick and runOneShot.
        oneShot = new OneShot(animation,
                stopExpression == null || stopExpression.isBlank() ? null : Molang.compile(stopExpression),
                controller == null || controller.isBlank() ? null : controller.toLowerCase(Locale.ROOT),
                nextState == null || nextState.isBlank() ? null : nextState.toLowerCase(Locale.ROOT));
        // The shared clock restarts, so the new one-shot begins at time zero with both flags
        // cleared.
        oneShotTime.time = 0;
        oneShotTime.finished = false;
        oneShotTime.playedThrough = false;
    }

    private void runOneShot(Scope scope, MutableObjectBinding query, double delta, BonePose pose) {
        OneShot shot = oneShot;
        // Full weight, independent of any animate-list condition.
        play(oneShotTime, shot.animation, scope, query, delta, 1f, pose);
        // Both finished queries get the same value, since a one-shot has a single animation.
        setFinished(query, oneShotTime.playedThrough, oneShotTime.playedThrough);
        boolean stopped = shot.stop != null && shot.stop.bool(scope);
        // Non-looping animations end once their sample time reaches the length; e.g. length 1 with
        // start delay 0.2 ends when the clock reaches 1.2. A LOOP one-shot ends only through its
        // stop expression or a later playOnce replacing it.
        boolean done = oneShotTime.finished
                || shot.animation.loop() != Animation.Loop.LOOP
                        && oneShotTime.time - shot.animation.startDelay() >= shot.animation.length();
        // The frame has already been added to the pose before these checks, so the last frame
        // still shows.
        if (stopped || done) {
            oneShot = null;
            // move the named controller to the requested next state
            if (shot.controller != null && shot.nextState != null) {
                Controller running = controllers.get(shot.controller);
                // The state is assigned directly, so no on-exit or on-entry expressions run and no
                // blend-over starts; a name that is not a state of the controller falls back to
                // the initial state in the next runController.
                if (running != null) running.state = shot.nextState;
            }
        }
    }

    /** a pack/built-in definition by id, falling back through the client entity's own animation
     *  table */
    private Animation animation(String id) {
        // Tries pack content, then built-ins, then both again with the id mapped through the
        // entity's own table.
        Animation found = content.animations.get(id);
        if (found == null) found = BuiltinAnimations.get(id);
        if (found == null) {
            String full = entity.animations().get(id);
            if (full != null) {
                found = content.animations.get(full.toLowerCase(Locale.ROOT));
                if (found == null) found = BuiltinAnimations.get(full.toLowerCase(Locale.ROOT));
            }
        }
        return found;
    }

    private void runController(String key, AnimationController definition, Scope scope,
                               MutableObjectBinding query, double delta, float weight, BonePose pose) {
        // First sight of this key creates the controller in its initial state and runs that
        // state's on-entry expressions once.
        Controller controller = controllers.get(key);
        if (controller == null) {
            controller = new Controller();
            controller.state = definition.initialState();
            controllers.put(key, controller);
            enter(definition.states().get(controller.state), scope);
        }
        AnimationController.State state = definition.states().get(controller.state);
        // A state name unknown to the definition falls back to the initial state without on-entry
        // expressions; if even that is missing, nothing plays this tick.
        if (state == null) {
            controller.state = definition.initialState();
            state = definition.states().get(controller.state);
            if (state == null) return;
        }
        // The finished flags are written before transitions are checked, from times accumulated in
        // earlier ticks, so transition expressions see this state's progress.
        stateFinished(state, controller.animations, query);
        for (var transition : state.transitions()) {
            // Transitions are tried in order and the first true one wins, so at most one
            // transition happens per tick.
            if (!Molang.compile(transition.getValue()).bool(scope)) continue;
            AnimationController.State next = definition.states().get(transition.getKey());
            // A true transition to a missing state or to the current state ends the search without
            // a change, and later transitions are not tried.
            if (next == null || next == state) break;
            for (String expression : state.onExit()) Molang.compile(expression).eval(scope);
            if (state.blendTransition() > 0) {
                controller.fadingState = state.name();
                // The old times map moves to the fading side, so the leaving animations continue
                // where they were; a new transition during a blend replaces the earlier fade.
                controller.fadingAnimations = controller.animations;
                controller.fadeTotal = controller.fadeLeft = state.blendTransition();
                DebugStats.inc("pack.animations.blendTransitions");
            } else {
                controller.fadingState = null;
                controller.fadingAnimations = Map.of();
            }
            controller.state = next.name();
            // Fresh times mean the entered state's animations start at zero.
            controller.animations = new HashMap<>();
            enter(next, scope);
            state = next;
            break;
        }
        // blend-over: the leaving state plays out on a fading weight while the new one ramps up
        float into = 1f;
        if (controller.fadingState != null) {
            // The countdown starts on the transition's own tick; e.g. with a blend of 0.5 and
            // delta 0.1 the first tick leaves 0.4, giving the leaving state weight 0.8 and the new
            // one 0.2.
            controller.fadeLeft -= delta;
            AnimationController.State leaving = definition.states().get(controller.fadingState);
            if (controller.fadeLeft <= 0 || leaving == null) {
                controller.fadingState = null;
                controller.fadingAnimations = Map.of();
            } else {
                float out = (float) (controller.fadeLeft / controller.fadeTotal);
                into = 1f - out;
                // The leaving state passes nested as false, so its nested controllers are not
                // stepped during the fade.
                playState(key, definition, leaving, controller.fadingAnimations, false, scope, query, delta, weight * out, pose);
            }
        }
        playState(key, definition, state, controller.animations, true, scope, query, delta, weight * into, pose);
    }

    /** one state's animations; nested controllers run only when {@code nested} is set and they are
     *  not the controller itself */
    private void playState(String key, AnimationController definition, AnimationController.State state,
                           Map<String, Playing> times, boolean nested, Scope scope, MutableObjectBinding query,
                           double delta, float weight, BonePose pose) {
        for (var entry : state.animations()) {
            // Entry conditions multiply the weight the caller passed in.
            float blend = entry.condition().isBlank() ? 1f : (float) Molang.compile(entry.condition()).number(scope);
            if (blend <= 0) continue;
            String target = entity.animations().get(entry.name());
            String lower = (target == null ? entry.name() : target).toLowerCase(Locale.ROOT);
            AnimationController child = content.animationControllers.get(lower);
            if (child != null) {
                // Only a controller listing itself is excluded; a child runs under the key
                // extended by "/" and its entry name, at the parent weight times this entry's
                // blend.
                if (nested && child != definition) {
                    runController(key + "/" + entry.name(), child, scope, query, delta, weight * blend, pose);
                }
                // Controller entries never fall through to animation lookup, even when they are
                // not run.
                continue;
            }
            Animation animation = animation(lower);
            if (animation != null) {
                play(times.computeIfAbsent(entry.name(), k -> new Playing()), animation, scope, query,
                        delta, weight * blend, pose);
            }
        }
    }

    private static void enter(AnimationController.State state, Scope scope) {
        // Null arrives when the definition names an initial state it does not contain.
        if (state == null) return;
        for (String expression : state.onEntry()) Molang.compile(expression).eval(scope);
    }

    private void stateFinished(AnimationController.State state, Map<String, Playing> times,
                               MutableObjectBinding query) {
        // A state with no plain animation entries reports all finished and none finished; an entry
        // that has never been played counts as not finished.
        boolean all = true;
        boolean any = false;
        for (var entry : state.animations()) {
            String target = entity.animations().get(entry.name());
            String lower = (target == null ? entry.name() : target).toLowerCase(Locale.ROOT);
            // Nested controllers do not take part in the finished flags.
            if (content.animationControllers.containsKey(lower)) continue;
            Playing playing = times.get(entry.name());
            boolean done = playing != null && playing.playedThrough;
            all &= done;
            any |= done;
        }
        setFinished(query, all, any);
    }

    private static void setFinished(MutableObjectBinding query, boolean all, boolean any) {
        query.set("all_animations_finished", Value.of(all));
        query.set("any_animation_finished", Value.of(any));
    }

    private void play(Playing state, Animation animation, Scope scope, MutableObjectBinding query,
                      double delta, float weight, BonePose pose) {
        // anim_time holds the previous time while the time-update expression is evaluated.
        query.set("anim_time", Value.of(state.time));
        query.set("delta_time", Value.of(delta));
        if (animation.animTimeUpdate() != null) {
            // An update expression sets the time absolutely instead of adding delta.
            state.time = animation.animTimeUpdate().number(scope);
        } else {
            state.time += delta;
        }
        double length = animation.length();
        double sampleTime = state.time - animation.startDelay();
        // During the start delay nothing is added and no flags change.
        if (sampleTime < 0) return;
        // reaching the animation's length counts as played through, whatever the loop mode
        if (sampleTime >= length) state.playedThrough = true;
        switch (animation.loop()) {
            // E.g. length 2 and sample 2.5 wraps to 0.5; a zero-length loop is not wrapped.
            case LOOP -> { if (length > 0) sampleTime %= length; }
            case HOLD -> sampleTime = Math.min(sampleTime, length);
            case ONCE -> {
                // A ONCE animation past its length marks the slot finished and contributes
                // nothing; a sample exactly at the length still draws its last frame.
                if (length > 0 && sampleTime > length) { state.finished = true; return; }
            }
            default -> { }
        }
        // Channel expressions see the delayed, wrapped or clamped time, not the raw clock.
        query.set("anim_time", Value.of(sampleTime));
        float blend = weight;
        if (animation.blendWeight() != null) blend *= (float) animation.blendWeight().number(scope);
        // Only an exact zero skips the bones; a negative weight still reaches the pose.
        if (blend == 0) return;
        for (var bone : animation.bones().entrySet()) {
            Animation.BoneChannels channels = bone.getValue();
            float[] r = null;
            float[] p = null;
            float[] s = null;
            if (channels.rotation() != null) { channels.rotation().sample(scope, sampleTime, rotation); r = rotation; }
            if (channels.position() != null) { channels.position().sample(scope, sampleTime, position); p = position; }
            if (channels.scale() != null) { channels.scale().sample(scope, sampleTime, scale); s = scale; }
            // The animation's override flag goes to the pose together with the weight.
            pose.add(bone.getKey(), r, p, s, blend, animation.overridePrevious());
        }
    }

    /** current controller states, for diagnostics */
    List<String> states() {
        // One "key=state" entry per live controller, nested ones under their slash-joined keys.
        return controllers.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().state)
                .toList();
    }
}
