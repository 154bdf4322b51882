package de.quarinix.AACAdditionPro;

/**
 * The permissions the commands ask for; each carries its permission node. The commands reach them through hidden keys.
 */
public enum CommandPermission
{
    TOGGLE(AesStringDecryptor.decryptString("")),
    ROOT(AesStringDecryptor.decryptString("")),
    INVENTORY_HEURISTICS(AesStringDecryptor.decryptString(""));

    private final String node;

    CommandPermission(String node)
    {
        this.node = node;
    }

    public String getNode()
    {
        return this.node;
    }
}
