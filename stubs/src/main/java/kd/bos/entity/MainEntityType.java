package kd.bos.entity;

/**
 * Stand-in for the platform's entity metadata: the entity's app is the prefix of its name, as in
 * "pur" for "pur_blueprint_share".
 */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getAppId() {
        return name.substring(0, name.indexOf('_') < 0 ? name.length() : name.indexOf('_'));
    }
}
