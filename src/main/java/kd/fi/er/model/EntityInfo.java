package kd.fi.er.model;

/**
 * Describes a kind of downstream bill for the "in transit" check: its entity, the entry that holds
 * the source bill id, the field of that id, and the bill statuses that count as in transit.
 */
public class EntityInfo {

    private final String entityName;
    private final String entryName;
    private final String sourceName;
    private final String[] statusName;

    /**
     * Fields left unset on the builder stay null; only the statuses get a default, and only in
     * their getter.
     */
    private EntityInfo(Builder builder) {
        this.entityName = builder.entityName;
        this.entryName = builder.entryName;
        this.sourceName = builder.sourceName;
        this.statusName = builder.statusName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Hands out a copy, or an empty array when no statuses were set, so callers can loop over it
     * without a null check and cannot change the statuses held here.
     */
    public String[] getStatusName() {
        return statusName == null ? new String[0] : statusName.clone();
    }

    public static class Builder {

        private String entityName;
        private String entryName;
        private String sourceName;
        private String[] statusName;

        public Builder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public Builder entryName(String entryName) {
            this.entryName = entryName;
            return this;
        }

        public Builder sourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        /**
         * Keeps the array it is given, not a copy; build() passes it on as is.
         */
        public Builder statusName(String... statusName) {
            this.statusName = statusName;
            return this;
        }

        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
}
