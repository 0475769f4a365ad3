package at.garlavia.tshop.model;

//D8$$SyntheticClass
public final class Services$$ExternalSyntheticApiModelOutline0 {}
