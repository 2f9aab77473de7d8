// Stand-in for the host platform: the conversion rules, one for each "convert SOURCE TARGET" line of the registry.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Registry;

public class ConvertRuleCache {

    /** The id of the rule from a source entity to a target entity. */
    public static String ruleId(String sourceEntityNumber, String targetEntityNumber) {
        return sourceEntityNumber + "__" + targetEntityNumber;
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (String[] key : Registry.hosts(Registry.CONVERT)) {
            if (key.length == 2 && key[0].equals(sourceEntityNumber) && key[1].equals(targetEntityNumber)) {
                rules.add(new ConvertRuleElement(ruleId(key[0], key[1]), key[0], key[1],
                        Registry.plugins(Registry.CONVERT, key[0], key[1])));
            }
        }
        return rules;
    }

    /** The rule with this id, or null when no registered rule has it. */
    public static ConvertRuleElement loadRule(String ruleId) {
        if (ruleId == null) {
            return null;
        }
        for (String[] key : Registry.hosts(Registry.CONVERT)) {
            if (key.length == 2 && ruleId(key[0], key[1]).equals(ruleId)) {
                return new ConvertRuleElement(ruleId, key[0], key[1], Registry.plugins(Registry.CONVERT, key[0], key[1]));
            }
        }
        return null;
    }
}
