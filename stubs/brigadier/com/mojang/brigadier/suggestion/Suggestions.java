// Stand-in for Brigadier (not the real library): the texts suggested for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * Brigadier keeps Suggestion objects with ranges, not plain strings.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
