// Stand-in for Brigadier's Suggestions (com.mojang:brigadier, which no registry here serves): the
// suggested texts, sorted.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
