// Stand-in for Create's FlapDisplayLayout: the sections of one display board line (one section here).
package com.simibubi.create.content.trains.display;

import java.util.List;

public class FlapDisplayLayout {
    private final List<FlapDisplaySection> sections = List.of(new FlapDisplaySection());

    public List<FlapDisplaySection> getSections() {
        return sections;
    }
}
