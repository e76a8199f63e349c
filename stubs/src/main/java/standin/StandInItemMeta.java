// Stand-in server: the item meta of every item (org.bukkit.inventory.meta.ItemMeta, and SkullMeta for heads),
// with its compact binary form used by ItemStack.serializeAsBytes and the Bukkit object streams.
package standin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.VirtualComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class StandInItemMeta implements SkullMeta {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInPdc pdc = new StandInPdc();
    private PlayerProfile profile;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? null : stored(displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(displayName);
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore.stream().map(StandInItemMeta::stored).toList());
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /**
     * ignoreLevelRestriction is ignored, and any level is stored. Bukkit stores a level outside
     * the enchantment's start-to-max range only when that flag is true, and otherwise returns
     * false without storing it.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return flags.clone();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public boolean setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
        return true;
    }

    /** True when nothing is set: such meta is not kept on an item. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && !unbreakable
                && enchants.isEmpty() && flags.isEmpty() && pdc.isEmpty() && profile == null;
    }

    public StandInItemMeta copy() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.customModelData = customModelData;
        copy.unbreakable = unbreakable;
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.pdc = pdc.copy();
        copy.profile = profile;
        return copy;
    }

    // ----- equality: components, enchants, flags, data and the head's owner -----

    private List<Object> profileId() {
        if (profile == null) return null;
        URL skin = profile.getTextures().getSkin();
        return java.util.Arrays.asList(profile.getUniqueId(), profile.getName(), skin == null ? null : skin.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && unbreakable == m.unbreakable
                && enchants.equals(m.enchants) && flags.equals(m.flags) && pdc.equals(m.pdc)
                && Objects.equals(profileId(), m.profileId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, unbreakable, enchants, flags, pdc);
    }

    // ----- binary form -----

    public void write(DataOutput out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) writeComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) writeComponent(out, line);
        }
        out.writeBoolean(customModelData != null);
        if (customModelData != null) out.writeInt(customModelData);
        out.writeBoolean(unbreakable);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().getKey());
            out.writeInt(e.getValue());
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        pdc.write(out);
        out.writeBoolean(profile != null);
        if (profile != null) {
            writeNullable(out, profile.getUniqueId() == null ? null : profile.getUniqueId().toString());
            writeNullable(out, profile.getName());
            URL skin = profile.getTextures().getSkin();
            writeNullable(out, skin == null ? null : skin.toString());
        }
    }

    public static StandInItemMeta read(DataInput in) throws IOException {
        StandInItemMeta meta = new StandInItemMeta();
        if (in.readBoolean()) meta.displayName = readComponent(in);
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            meta.lore = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) meta.lore.add(readComponent(in));
        }
        if (in.readBoolean()) meta.customModelData = in.readInt();
        meta.unbreakable = in.readBoolean();
        int enchantCount = in.readInt();
        for (int i = 0; i < enchantCount; i++) {
            String name = in.readUTF();
            int level = in.readInt();
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(name));
            if (enchantment == null) throw new IOException("unknown enchantment " + name);
            meta.enchants.put(enchantment, level);
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        meta.pdc = StandInPdc.read(in);
        if (in.readBoolean()) {
            String id = readNullable(in);
            String name = readNullable(in);
            String skin = readNullable(in);
            PlayerProfile profile = Bukkit.createPlayerProfile(id == null ? null : UUID.fromString(id), name);
            if (skin != null) {
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(skin));
                profile.setTextures(textures);
            }
            meta.profile = profile;
        }
        return meta;
    }

    private static void writeNullable(DataOutput out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    private static String readNullable(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** The component as an item keeps it: MiniMessage's virtual components (gradients...) become plain text components. */
    private static Component stored(Component c) {
        List<Component> children = new ArrayList<>();
        for (Component child : c.children()) children.add(stored(child));
        Component base = c instanceof VirtualComponent v ? Component.text(v.content(), v.style()) : c;
        return base.children(children);
    }

    // Text components are written exactly (content, colour, decorations, font, insertion, shadow, children);
    // any other component, or one with click/hover events, is written as MiniMessage.
    private static void writeComponent(DataOutput out, Component c) throws IOException {
        Style style = c.style();
        if (!(c instanceof TextComponent text) || style.clickEvent() != null || style.hoverEvent() != null) {
            out.writeByte('M');
            out.writeUTF(MiniMessage.miniMessage().serialize(c));
            return;
        }
        out.writeByte('T');
        out.writeUTF(text.content());
        TextColor color = style.color();
        out.writeByte(color == null ? 0 : color instanceof NamedTextColor ? 1 : 2);
        if (color != null) out.writeInt(color.value());
        for (TextDecoration decoration : TextDecoration.values()) {
            out.writeByte(style.decoration(decoration).ordinal());
        }
        writeNullable(out, style.font() == null ? null : style.font().asString());
        writeNullable(out, style.insertion());
        out.writeBoolean(style.shadowColor() != null);
        if (style.shadowColor() != null) out.writeInt(style.shadowColor().value());
        out.writeInt(c.children().size());
        for (Component child : c.children()) writeComponent(out, child);
    }

    private static Component readComponent(DataInput in) throws IOException {
        char kind = (char) in.readByte();
        if (kind == 'M') return MiniMessage.miniMessage().deserialize(in.readUTF());
        if (kind != 'T') throw new IOException("unknown component kind " + kind);
        String content = in.readUTF();
        Style.Builder style = Style.style();
        int colorKind = in.readByte();
        if (colorKind != 0) {
            int value = in.readInt();
            style.color(colorKind == 1 ? NamedTextColor.namedColor(value) : TextColor.color(value));
        }
        for (TextDecoration decoration : TextDecoration.values()) {
            style.decoration(decoration, TextDecoration.State.values()[in.readByte()]);
        }
        String font = readNullable(in);
        if (font != null) style.font(Key.key(font));
        style.insertion(readNullable(in));
        if (in.readBoolean()) style.shadowColor(ShadowColor.shadowColor(in.readInt()));
        int childCount = in.readInt();
        List<Component> children = new ArrayList<>();
        for (int i = 0; i < childCount; i++) children.add(readComponent(in));
        return Component.text(content, style.build()).children(children);
    }
}
