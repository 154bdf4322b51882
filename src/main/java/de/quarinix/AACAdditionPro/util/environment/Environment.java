package de.quarinix.AACAdditionPro.util.environment;

/**
 * The server versions the checks tell apart; named after the server's version package (see AACAdditionPro.getServerVersion()).
 */
public enum Environment
{
    v1_8_R3,
    v1_9_R2,
    v1_10_R1,
    v1_11_R1
}
