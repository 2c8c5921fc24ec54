// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

import java.util.*;

public class CommandParamData {
    private String name;
    private boolean optional;
    private CommandEnumData enumData;
    private CommandParam type;
    private String postfix;
    private Set<CommandParamOption> options = EnumSet.noneOf(CommandParamOption.class);

    public CommandParamData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public CommandEnumData getEnumData() {
        return enumData;
    }

    public void setEnumData(CommandEnumData enumData) {
        this.enumData = enumData;
    }

    public CommandParam getType() {
        return type;
    }

    public void setType(CommandParam type) {
        this.type = type;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public Set<CommandParamOption> getOptions() {
        return options;
    }

    public void setOptions(Set<CommandParamOption> options) {
        this.options = options;
    }
}
