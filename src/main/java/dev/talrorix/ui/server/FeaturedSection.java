package dev.talrorix.ui.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Featured servers at the top of the server list body: a heading, the
 * featured rows, and optionally a heading for the user's own servers.
 * {@link #serverIndex} maps raw child indices past these pinned rows.
 */
public final class FeaturedSection {

    private FeaturedSection() {
    }

    /** A row pinned at the top of the list: featured rows and headings. */
    public interface Pinned {
    }

    /** A heading row; never selectable. */
    public interface Heading extends Pinned {
    }

    /**
     * Whether selection may land on a row: everything but the headings.
     */
    public static boolean selectable(Object entry) {
        // Featured rows are pinned but stay selectable.
        return !(entry instanceof Heading);
    }

    /** A widget hosting a featured section that can swap two server rows. */
    public interface Host {
        void talrorix$swapServers(int a, int b);
    }

    /**
     * The pinned block: nothing for an empty featured list, otherwise the
     * heading, the featured rows and, when there are own servers, their
     * heading.
     */
    public static <E> List<E> rows(E header, List<? extends E> featured, E ownHeading, boolean hasOwnServers) {
        // With no featured rows, neither heading appears, even when there are own servers.
        if (featured.isEmpty()) {
            return List.of();
        }
        // Two extra slots hold the headings.
        List<E> rows = new ArrayList<>(featured.size() + 2);
        rows.add(header);
        rows.addAll(featured);
        if (hasOwnServers) {
            rows.add(ownHeading);
        }
        return rows;
    }

    /**
     * How many leading entries are pinned.
     */
    public static int leading(List<?> children) {
        // Only the unbroken run of pinned rows at the start counts. With a heading, two featured
        // rows and the own-servers heading, this gives 4, so raw child 6 is server 2.
        int count = 0;
        for (Object child : children) {
            if (!(child instanceof Pinned)) {
                break;
            }
            count++;
        }
        return count;
    }

    /** Maps a raw body-child index to an index among the servers, skipping
     *  the pinned rows. */
    public static int serverIndex(List<?> children, int childIndex) {
        // Negative indices pass through unchanged.
        return childIndex < 0 ? childIndex : childIndex - leading(children);
    }
}
