// Stand-in for the support library's MediaRouteSelector (android.support.v7.media, mediarouter-v7):
// the control categories a route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {

    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public boolean hasControlCategory(String category) {
        return controlCategories.contains(category);
    }

    public boolean isEmpty() {
        return controlCategories.isEmpty();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector" + controlCategories;
    }

    public static final class Builder {

        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
