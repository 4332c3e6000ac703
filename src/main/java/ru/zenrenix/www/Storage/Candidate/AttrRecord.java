package ru.zenrenix.www.Storage.Candidate;

import java.util.List;

/**
 * What an attribute record holds: its name and where it applies ("driver", "car").
 */
public class AttrRecord {
    private String name;
    private List<String> scopes;

    public String getName() {
        return name;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
