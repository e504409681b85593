/*
 * Builds small values used when emitting input: ACL sets from folder collaborations, plus skip,
 * access-control-delete and delete objects as anonymous implementations. The delete factories
 * return Suppliers, so each get() builds a new object around the captured ID.
 */
package com.ixsadex.connector.plugins.box.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.box.input.BoxInput;
import com.ixsadex.connector.plugins.box.response.Collaboration;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedDeleteAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InputHelper {

    private InputHelper() {
    }

    /**
     * Collects each collaborator's accessibleBy ID and adds the owner. Duplicates collapse in the
     * set, and an empty input yields just the owner; e.g. collaborators u1, u1 and g2 with owner
     * u9 give {u1, g2, u9}.
     */
    public static Set<String> collaborationsToACLs(Iterable<Collaboration> collaborations, String ownerId) {
        Set<String> acls = Sets.newHashSet(Iterators.transform(collaborations.iterator(), c -> c.accessibleBy.id));
        acls.add(ownerId);
        return acls;
    }

    /**
     * The input ID and the conditions are read again on every call; conditions become a set, so
     * repeats collapse.
     */
    public static TypedSkip createSkip(BoxInput boxInput, String... conditions) {
        return new TypedSkip() {
            @Override
            public String getId() {
                return boxInput.inputId();
            }

            @Override
            public Set<String> conditions() {
                return Stream.of(conditions).collect(Collectors.toSet());
            }
        };
    }

    public static Supplier<TypedDeleteAccessControl> createDeleteAccessControl(String id) {
        return () -> new TypedDeleteAccessControl() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Map<String, Object> query() {
                // Empty query, so this access-control delete carries only its ID.
                return Collections.emptyMap();
            }
        };
    }

    /**
     * The delete targets documents through the "id" query. getId only names the delete itself,
     * joining the item ID with a generated suffix.
     */
    public static Supplier<TypedDelete> createDelete(final String id) {
        return () -> new TypedDelete() {
            @Override
            public String getId() {
                // Built afresh on each getId call rather than stored once.
                return String.format("delete-%s-%s", id, ModelGenerator.randomId());
            }

            @Override
            public Map<String, Object> query() {
                return ImmutableMap.<String, Object>builder()
                        .put("id", id)
                        .build();
            }
        };
    }
}
