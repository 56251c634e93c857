/*
 * Manages provinces inside Towny nations: creating them, the governor's tax and the nation
 * leader's override tax, province roles, funded projects, specializations, moving towns between
 * provinces, and secession votes. Each request method checks the actor and its input, collects the
 * residents whose signature is needed (the mayors of the province's towns, and governors where
 * relevant), and then either applies the change through DataManager or parks it as a
 * PendingProvinceConsent. A change is parked when the nation's ideology wing is CENTER and at
 * least one signer exists; town migration and secession are always parked. signConsent gathers
 * signatures into the shared pendingConsents map and, once all required signers have signed,
 * removes the entry and performs the stored action. tickProvinceTaxes runs separately and takes a
 * daily cut of each province town's balance, splitting it between the province treasury and the
 * governor.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Holds no province data of its own: every read and write goes through DataManager, apart from the
 * pending consent requests kept in pendingConsents.
 */
public class ProvinceManager {

    /**
     * Each value picks one branch of the switch in signConsent, which decides what is written once
     * every signer has approved.
     */
    public enum ConsentActionType {
        CREATE_PROVINCE, GOVERNOR_TAX_CHANGE, NATION_OVERRIDE_TAX_CHANGE, APPOINT_ROLE,
        TOWN_MIGRATION, PROJECT_PROPOSE, SPECIALIZATION_CHANGE, SECESSION_VOTE
    }

    /**
     * One parked request waiting for signatures. Several fields are reused across action types:
     * proposedTax carries the project cost for PROJECT_PROPOSE and -1 for an override unlock, and
     * governorUuid holds the acting resident for role, project and secession requests but the
     * target governor for a migration. Fields an action type does not use are left null or 0.0.
     */
    public static class PendingProvinceConsent {
        public final String id;
        public final ConsentActionType actionType;
        public final UUID nationUuid;
        public final String provinceName;
        public final UUID governorUuid;
        /**
         * The passed list is stored as it is, not copied, and signConsent reads it again when the
         * request is enacted.
         */
        public final List<UUID> townUuids;
        public final double proposedTax;
        
        // Role appointment fields
        public final String role;
        public final UUID targetResident;
        
        // Project proposal fields
        public final String projectId;
        
        // Specialization fields
        public final String specialization;

        /**
         * Filled once by the constructor. approvedSigners starts empty and only grows in
         * signConsent, which accepts nobody outside requiredSigners, so approvedSigners always
         * stays a subset of it.
         */
        public final Set<UUID> requiredSigners = new HashSet<>();
        public final Set<UUID> approvedSigners = new HashSet<>();

        public PendingProvinceConsent(String id, ConsentActionType actionType, UUID nationUuid, String provinceName,
                                      UUID governorUuid, List<UUID> townUuids, double proposedTax, Set<UUID> requiredSigners) {
            // Short form for action types that carry no role, target resident, project id or
            // specialization; all four are passed as null.
            this(id, actionType, nationUuid, provinceName, governorUuid, townUuids, proposedTax, null, null, null, null, requiredSigners);
        }

        public PendingProvinceConsent(String id, ConsentActionType actionType, UUID nationUuid, String provinceName,
                                      UUID governorUuid, List<UUID> townUuids, double proposedTax, String role,
                                      UUID targetResident, String projectId, String specialization, Set<UUID> requiredSigners) {
            this.id = id;
            this.actionType = actionType;
            this.nationUuid = nationUuid;
            this.provinceName = provinceName;
            this.governorUuid = governorUuid;
            this.townUuids = townUuids;
            this.proposedTax = proposedTax;
            this.role = role;
            this.targetResident = targetResident;
            this.projectId = projectId;
            this.specialization = specialization;
            // The signers are copied into this object's own set, so later changes to the caller's
            // set do not change who must sign. A null set throws here.
            this.requiredSigners.addAll(requiredSigners);
        }

        /**
         * Order does not matter, only membership. For example, with required {A, B} and approved
         * {B, A} the request is complete.
         */
        public boolean isComplete() {
            return approvedSigners.containsAll(requiredSigners);
        }
    }

    // Provincial configurations & constants
    public static final List<String> PROVINCE_ROLES = List.of("LIEUTENANT_GOVERNOR", "TREASURER", "JUDGE");
    /**
     * "NONE" is the only specialization exempt from the change cooldown in
     * requestSpecializationChange.
     */
    public static final List<String> PROVINCE_SPECIALIZATIONS = List.of("NONE", "AGRICULTURE", "MINING", "TRADE", "MILITARY");

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    
    /**
     * Keyed by lower-case ids built from the province name, a suffix and sometimes a role or
     * project id. A new request with the same id replaces the old entry together with its
     * signatures. For example, a second governor tax proposal for "North" overwrites
     * "north_govtax".
     */
    public final Map<String, PendingProvinceConsent> pendingConsents = new LinkedHashMap<>();

    public ProvinceManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * Only this wing turns the immediate changes into consent requests. Any other wing applies
     * them straight away.
     */
    public boolean isCentralWing(Nation nation) {
        return dataManager.getIdeology(nation.getUUID()).getWing() == Ideology.Wing.CENTER;
    }

    // --- 1. PROVINCE CREATION ---
    public String requestCreateProvince(Nation nation, String provinceName, Resident governor, List<Town> towns) {
        // Removes every character that is not an ASCII letter, digit, underscore or hyphen. "New
        // Avalon!" becomes "NewAvalon", and the duplicate check and saved name both use that
        // cleaned form.
        String cleanName = provinceName.replaceAll("[^a-zA-Z0-9_-]", "");
        if (cleanName.isEmpty()) return "§cInvalid province name.";
        if (dataManager.provinceExists(nation.getUUID(), cleanName)) {
            return "§cA province named §e" + cleanName + " §calready exists in your nation.";
        }
        if (towns.isEmpty()) return "§cYou must specify at least one town.";

        List<UUID> townUuids = new ArrayList<>();
        Set<UUID> requiredMayors = new HashSet<>();
        
        // Returns at the first town that fails a check, before anything is stored, so a partly
        // valid list creates nothing.
        for (Town t : towns) {
            if (!t.hasNation() || !nation.equals(t.getNationOrNull())) {
                return "§cTown §e" + t.getName() + " §cdoes not belong to your nation.";
            }
            if (dataManager.getTownProvince(nation.getUUID(), t.getUUID()) != null) {
                return "§cTown §e" + t.getName() + " §cis already part of a province.";
            }
            townUuids.add(t.getUUID());
            // A town without a mayor is still included in the province but adds no required
            // signer.
            if (t.hasMayor()) requiredMayors.add(t.getMayor().getUUID());
        }

        // If none of the listed towns has a mayor, creation is applied immediately even under a
        // CENTER-wing nation.
        if (isCentralWing(nation) && !requiredMayors.isEmpty()) {
            // The id is the lower-cased cleaned name with no suffix, and it is the text mayors
            // type in the consent command.
            String consentId = cleanName.toLowerCase();
            PendingProvinceConsent consent = new PendingProvinceConsent(
                    consentId,
                    ConsentActionType.CREATE_PROVINCE,
                    nation.getUUID(),
                    cleanName,
                    governor.getUUID(),
                    townUuids,
                    0.0,
                    requiredMayors
            );
            pendingConsents.put(consentId, consent);
            notifySigners(requiredMayors, "§6[Province Consent] §eNation Leader proposes creating province §b" + cleanName + " §eunder Governor §a" + governor.getName() + "§e. Mayors must run §a/province consent " + consentId + " §eto approve!");
            return "§e[Central-Wing Rule] Creation of §b" + cleanName + " §erequires consent from all included town mayors (§a/province consent " + consentId + "§e).";
        }

        // Apply immediately
        dataManager.saveProvince(nation.getUUID(), cleanName, governor.getUUID(), townUuids.stream().map(UUID::toString).toList());
        broadcastNation(nation, "§6[Province] §eProvince §b" + cleanName + " §ehas been established under Governor §a" + governor.getName() + "§e!");
        return "§aProvince §b" + cleanName + " §acreated immediately!";
    }

    // --- 2. GOVERNOR TAXATION (MAX provinces.max-tax-percent) ---
    public String requestGovernorTaxChange(Nation nation, Resident actor, String provinceName, double taxPercent) {
        // Checked before the governor lookup, so an unknown province name gets "not found" rather
        // than a permission error.
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";
        UUID govUuid = dataManager.getProvinceGovernor(nation.getUUID(), provinceName);
        // A province with no stored governor refuses everyone, since govUuid is then null.
        if (govUuid == null || !govUuid.equals(actor.getUUID())) {
            return "§cOnly the Governor of " + provinceName + " can change the Governor provincial tax.";
        }

        // Check if Nation Leader has enforced Override Tax
        double overrideTax = dataManager.getProvinceNationOverrideTax(nation.getUUID(), provinceName);
        // An override of 0 or more counts as a lock, and a negative stored value means no lock.
        // For example, an override of 0.0 still locks the province at 0%, and the governor is
        // refused.
        if (overrideTax >= 0.0) {
            return "§cThe Nation Leader has locked a Nation Override Tax (§e" + overrideTax + "%§c) on this province. You cannot modify it.";
        }

        double maxTax = maxTaxPercent();
        // Both ends are inclusive. With the default cap of 50, both 0 and 50 are accepted, while
        // 50.5 and -1 are refused.
        if (taxPercent < 0.0 || taxPercent > maxTax) {
            return "§cProvincial tax must be between 0% and " + maxTax + "%.";
        }

        // Towns whose stored id no longer resolves in Towny are skipped below, so they add no
        // signer.
        List<UUID> townUuids = getProvinceTownUuids(nation.getUUID(), provinceName);
        Set<UUID> requiredMayors = new HashSet<>();
        for (UUID tId : townUuids) {
            Town t = TownyAPI.getInstance().getTown(tId);
            if (t != null && t.hasMayor()) requiredMayors.add(t.getMayor().getUUID());
        }

        if (isCentralWing(nation) && !requiredMayors.isEmpty()) {
            // The suffix keeps this id apart from other requests for the same province. "North"
            // gives "north_govtax".
            String consentId = provinceName.toLowerCase() + "_govtax";
            PendingProvinceConsent consent = new PendingProvinceConsent(
                    consentId,
                    ConsentActionType.GOVERNOR_TAX_CHANGE,
                    nation.getUUID(),
                    provinceName,
                    govUuid,
                    townUuids,
                    taxPercent,
                    requiredMayors
            );
            pendingConsents.put(consentId, consent);
            notifySigners(requiredMayors, "§6[Province Consent] §eGovernor §a" + actor.getName() + " §eproposes setting §b" + provinceName + " §etax to §e" + taxPercent + "%§e. Mayors must approve via §a/province consent " + consentId);
            return "§e[Central-Wing Rule] Changing tax in §b" + provinceName + " §erequires Mayor consent (§a/province consent " + consentId + "§e).";
        }

        // Apply immediately
        dataManager.setProvinceGovTax(nation.getUUID(), provinceName, taxPercent);
        return "§aGovernor provincial tax for §b" + provinceName + " §aset to §e" + taxPercent + "%§a.";
    }

    /** The cap on both provincial taxes: provinces.max-tax-percent, 50 when absent. */
    private double maxTaxPercent() {
        return plugin.getConfig().getDouble("provinces.max-tax-percent", 50.0);
    }

    // --- 3. NATION OVERRIDE TAXATION ---
    public String requestNationOverrideTax(Nation nation, Resident actor, String provinceName, double taxPercent) {
        if (!actor.isKing()) return "§cOnly the Nation Leader can set a Nation Override Tax.";
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";

        // Accepts 0 to the configured maximum inclusive, or exactly -1, which clears the lock.
        // Other negatives, such as -0.5, are refused.
        double maxTax = maxTaxPercent();
        // Unlike the governor tax, here the rate is checked before the signer collection, and -1.0
        // passes as the unlock value.
        if (taxPercent > maxTax || (taxPercent < 0.0 && taxPercent != -1.0)) {
            return "§cOverride tax must be between 0% and " + maxTax + "% (or -1 to unlock).";
        }

        UUID govUuid = dataManager.getProvinceGovernor(nation.getUUID(), provinceName);
        List<UUID> townUuids = getProvinceTownUuids(nation.getUUID(), provinceName);
        Set<UUID> requiredSigners = new HashSet<>();
        // The governor signs alongside the mayors. If the governor is also one of the mayors, the
        // set holds that UUID once, so one signature covers both roles.
        if (govUuid != null) requiredSigners.add(govUuid);
        for (UUID tId : townUuids) {
            Town t = TownyAPI.getInstance().getTown(tId);
            if (t != null && t.hasMayor()) requiredSigners.add(t.getMayor().getUUID());
        }

        if (isCentralWing(nation) && !requiredSigners.isEmpty()) {
            // The "_natlock" suffix lets an override request wait alongside a "_govtax" request
            // for the same province.
            String consentId = provinceName.toLowerCase() + "_natlock";
            PendingProvinceConsent consent = new PendingProvinceConsent(
                    consentId,
                    ConsentActionType.NATION_OVERRIDE_TAX_CHANGE,
                    nation.getUUID(),
                    provinceName,
                    govUuid,
                    townUuids,
                    taxPercent,
                    requiredSigners
            );
            pendingConsents.put(consentId, consent);
            // A negative rate here can only be -1, which is shown as UNLOCKED instead of a
            // percentage.
            notifySigners(requiredSigners, "§6[Province Consent] §eNation Leader proposes a locked provincial tax of §e" + (taxPercent < 0.0 ? "UNLOCKED" : taxPercent + "%") + " §eon §b" + provinceName + "§e. Governor & Mayors must run §a/province consent " + consentId);
            return "§e[Central-Wing Rule] Setting a Nation Override Tax on §b" + provinceName + " §erequires consent of the Governor and all Mayors (§a/province consent " + consentId + "§e).";
        }

        // Writing -1 clears the lock, because the tax checks elsewhere treat any negative value as
        // unlocked.
        dataManager.setProvinceNationOverrideTax(nation.getUUID(), provinceName, taxPercent);
        if (taxPercent < 0.0) return "§aUnlocked Nation Override Tax on §b" + provinceName + "§a.";
        return "§aSet locked Nation Override Tax on §b" + provinceName + " §ato §e" + taxPercent + "%§a (Governor cannot edit).";
    }

    // --- 4. PROVINCE ROLES APPOINTMENTS ---
    public String requestAppointRole(Nation nation, Resident actor, String provinceName, String role, UUID targetUuid) {
        // The actor must be a nation leader or the province's stored governor. This runs before
        // the province existence check.
        if (!actor.isKing() && !actor.getUUID().equals(dataManager.getProvinceGovernor(nation.getUUID(), provinceName))) {
            return "§cOnly the Nation Leader or Governor can appoint province roles.";
        }
        // The match is exact and case-sensitive, so "treasurer" is refused while "TREASURER" is
        // accepted.
        if (!PROVINCE_ROLES.contains(role)) return "§cInvalid province role: §e" + role + "§c.";
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";

        Resident target = TownyAPI.getInstance().getResident(targetUuid);
        if (target == null) return "§cResident not found.";
        
        // Verify target is a resident of a town in the province
        boolean isMemberOfProvince = getProvinceTownUuids(nation.getUUID(), provinceName).stream()
                .anyMatch(t -> {
                    Town town = TownyAPI.getInstance().getTown(t);
                    return town != null && town.hasResident(targetUuid);
                });
        if (!isMemberOfProvince) return "§cThat resident is not a member of any town in " + provinceName + ".";

        List<UUID> townUuids = getProvinceTownUuids(nation.getUUID(), provinceName);
        Set<UUID> requiredMayors = new HashSet<>();
        for (UUID tId : townUuids) {
            Town t = TownyAPI.getInstance().getTown(tId);
            if (t != null && t.hasMayor()) requiredMayors.add(t.getMayor().getUUID());
        }

        if (isCentralWing(nation) && !requiredMayors.isEmpty()) {
            // The role is part of the id, so each province can have one pending appointment per
            // role. Proposing someone else for the same role replaces the earlier request.
            String consentId = provinceName.toLowerCase() + "_role_" + role.toLowerCase();
            PendingProvinceConsent consent = new PendingProvinceConsent(
                    consentId,
                    ConsentActionType.APPOINT_ROLE,
                    nation.getUUID(),
                    provinceName,
                    actor.getUUID(),
                    townUuids,
                    0.0,
                    role,
                    targetUuid,
                    null,
                    null,
                    requiredMayors
            );
            pendingConsents.put(consentId, consent);
            notifySigners(requiredMayors, "§6[Province Consent] §eGovernor proposes appointing §a" + target.getName() + " §eas §b" + role + " §ein §e" + provinceName + "§e. Mayors approve via §a/province consent " + consentId);
            return "§e[Central-Wing Rule] Appointing a role in §b" + provinceName + " §erequires Mayor consent (§a/province consent " + consentId + "§e).";
        }

        // Any holder of the role is replaced by whatever setProvinceRole does with the new UUID.
        dataManager.setProvinceRole(nation.getUUID(), provinceName, role, targetUuid);
        chronicleLog("Province", nation.getName() + " appointed §e" + target.getName() + "§a as §b" + role + "§a of province §e" + provinceName + "§a.");
        return "§aAppointed §e" + target.getName() + " §aas §b" + role + "§a of §e" + provinceName + "§a.";
    }

    // --- 5. PROVINCE GRANTS & TREASURY SPENDING ---
    public String requestProjectPropose(Nation nation, Resident actor, String provinceName, String projectId, String title, String description, double cost) {
        if (!actor.getUUID().equals(dataManager.getProvinceGovernor(nation.getUUID(), provinceName)) && !actor.isKing()) {
            return "§cOnly the Governor or Nation Leader can propose provincial projects.";
        }
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";
        if (projectId == null || projectId.isBlank()) return "§cInvalid project ID.";
        // The project record is written before consent is decided, so a pending project already
        // blocks its id from being proposed again.
        if (dataManager.provinceProjectExists(nation.getUUID(), provinceName, projectId)) {
            return "§cA project with ID §e" + projectId + " §calready exists.";
        }
        // A cost of zero is allowed and passes the treasury check below for any treasury of zero
        // or more.
        if (cost < 0.0) return "§cProject cost cannot be negative.";

        // The treasury is compared with the cost here, and again in signConsent when consent is
        // needed, since other projects may have been funded in the meantime.
        double treasury = dataManager.getProvinceTreasury(nation.getUUID(), provinceName);
        if (treasury < cost) return "§cProvince treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";

        List<UUID> townUuids = getProvinceTownUuids(nation.getUUID(), provinceName);
        Set<UUID> requiredMayors = new HashSet<>();
        for (UUID tId : townUuids) {
            Town t = TownyAPI.getInstance().getTown(tId);
            if (t != null && t.hasMayor()) requiredMayors.add(t.getMayor().getUUID());
        }

        // The project is saved as PROPOSED on both paths. On the immediate path it is set to
        // APPROVED right after, and on the consent path it stays PROPOSED until signConsent
        // approves it.
        dataManager.saveProvinceProject(nation.getUUID(), provinceName, projectId, title, description, cost, actor.getUUID(), "PROPOSED");

        if (isCentralWing(nation) && !requiredMayors.isEmpty()) {
            // "North" with project "Wall" gives "north_proj_wall".
            String consentId = provinceName.toLowerCase() + "_proj_" + projectId.toLowerCase();
            PendingProvinceConsent consent = new PendingProvinceConsent(
                    consentId,
                    ConsentActionType.PROJECT_PROPOSE,
                    nation.getUUID(),
                    provinceName,
                    actor.getUUID(),
                    townUuids,
                    cost,
                    null,
                    null,
                    projectId,
                    null,
                    requiredMayors
            );
            pendingConsents.put(consentId, consent);
            notifySigners(requiredMayors, "§6[Province Consent] §eGovernor proposes project §a" + title + " §e(cost §e$" + String.format("%.2f", cost) + "§e) in §e" + provinceName + "§e. Mayors approve via §a/province consent " + consentId);
            return "§e[Central-Wing Rule] Project §e" + title + " §erequires Mayor consent and treasury funds (§a/province consent " + consentId + "§e).";
        }

        // Status is set before the withdrawal. The affordability check above ran in the same call,
        // so the treasury covered the cost at that moment.
        dataManager.setProvinceProject(nation.getUUID(), provinceName, projectId, "status", "APPROVED");
        dataManager.withdrawProvinceTreasury(nation.getUUID(), provinceName, cost);
        chronicleLog("Province", "Project §e" + title + "§a approved in province §e" + provinceName + "§a, costing §e$" + String.format("%.2f", cost) + "§a from the treasury.");
        return "§aProvincial project §e" + title + " §aapproved and funded.";
    }

    // --- 6. PROVINCE SPECIALIZATIONS ---
    public String requestSpecializationChange(Nation nation, Resident actor, String provinceName, String specialization) {
        if (!actor.getUUID().equals(dataManager.getProvinceGovernor(nation.getUUID(), provinceName)) && !actor.isKing()) {
            return "§cOnly the Governor or Nation Leader can change province specialization.";
        }
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";
        if (!PROVINCE_SPECIALIZATIONS.contains(specialization)) return "§cInvalid specialization: §e" + specialization + "§c.";

        // Specializations can only be changed once per election cooldown
        long now = System.currentTimeMillis();
        long lastChanged = dataManager.getProvinceSpecializationLastChanged(nation.getUUID(), provinceName);
        // 30 * 24 * 60 * 60 is 2,592,000, which fits in an int. The final 1000L makes the product
        // a long, 2,592,000,000 ms, which would exceed the int maximum of 2,147,483,647.
        long termMs = 30 * 24 * 60 * 60 * 1000L; // 30 days
        if ((now - lastChanged) < termMs && !specialization.equals("NONE")) {
            return "§cProvince specialization can only change once per election term.";
        }

        // The change is always immediate. This method never creates a consent request, whatever
        // the wing.
        dataManager.setProvinceSpecialization(nation.getUUID(), provinceName, specialization);
        dataManager.setProvinceSpecializationLastChanged(nation.getUUID(), provinceName, now);
        chronicleLog("Province", "Province §e" + provinceName + " §anow specializes in §b" + specialization + "§a.");
        return "§aProvince §e" + provinceName + " §aspecialization set to §b" + specialization + "§a.";
    }

    // --- 7. TOWN MIGRATION ---
    public String requestTownMigration(Nation nation, Resident actor, UUID townUuid, String targetProvince) {
        if (!dataManager.provinceExists(nation.getUUID(), targetProvince)) return "§cTarget province §e" + targetProvince + " §cnot found.";
        String currentProvince = dataManager.getTownProvince(nation.getUUID(), townUuid);
        // A town in no province has currentProvince null and is allowed to request a move into
        // one.
        if (currentProvince != null && currentProvince.equals(targetProvince)) return "§cTown is already in that province.";

        Town town = TownyAPI.getInstance().getTown(townUuid);
        // The province checks come first. A town that no longer resolves, or has no mayor, gets
        // the same "only the mayor" answer.
        if (town == null || !town.hasMayor() || !actor.getUUID().equals(town.getMayor().getUUID())) {
            return "§cOnly the town mayor can request a province move.";
        }

        // Requires consent from the current and the target Governor
        UUID oldGov = currentProvince != null ? dataManager.getProvinceGovernor(nation.getUUID(), currentProvince) : null;
        UUID newGov = dataManager.getProvinceGovernor(nation.getUUID(), targetProvince);

        Set<UUID> requiredSigners = new HashSet<>();
        if (oldGov != null) requiredSigners.add(oldGov);
        // If the town is moving out of a province that has the same governor as the target, the
        // set holds that UUID once and one signature is enough.
        if (newGov != null) requiredSigners.add(newGov);

        // The id combines the town UUID and the lower-cased target, for example "<town
        // uuid>_migrate_north". A second request for the same town and target replaces the first.
        String consentId = townUuid.toString() + "_migrate_" + targetProvince.toLowerCase();
        // Unlike the other actions, there is no wing check here: migration always waits for the
        // governors' signatures.
        PendingProvinceConsent consent = new PendingProvinceConsent(
                consentId,
                ConsentActionType.TOWN_MIGRATION,
                nation.getUUID(),
                targetProvince,
                newGov,
                List.of(townUuid),
                0.0,
                requiredSigners
        );
        pendingConsents.put(consentId, consent);
        // Marks the town as having a pending move. signConsent clears the mark once the move is
        // carried out.
        dataManager.setTownPendingProvinceMove(townUuid, targetProvince);

        notifySigners(requiredSigners, "§6[Province Consent] §eMayor §a" + actor.getName() + " §eproposes moving town §e" + town.getName() + " §eto province §e" + targetProvince + "§e. Governors approve via §a/province consent " + consentId);
        return "§eTown migration requested. Both governors must consent (§a/province consent " + consentId + "§e).";
    }

    // --- 8. DE JURE SECESSIONS & FACTION CIVIL WARS ---
    public String requestSecessionVote(Nation nation, Resident actor, String provinceName) {
        if (!actor.isKing() && !actor.getUUID().equals(dataManager.getProvinceGovernor(nation.getUUID(), provinceName))) {
            return "§cOnly the Nation Leader or Governor can call a secession vote.";
        }
        if (!dataManager.provinceExists(nation.getUUID(), provinceName)) return "§cProvince not found.";
        // The seceding flag set below is what makes a second call for the same province fail here
        // until the vote completes.
        if (dataManager.isProvinceSeceding(nation.getUUID(), provinceName)) {
            return "§cProvince §e" + provinceName + " §cis already attempting secession.";
        }

        List<UUID> townUuids = getProvinceTownUuids(nation.getUUID(), provinceName);
        Set<UUID> requiredMayors = new HashSet<>();
        for (UUID tId : townUuids) {
            Town t = TownyAPI.getInstance().getTown(tId);
            if (t != null && t.hasMayor()) requiredMayors.add(t.getMayor().getUUID());
        }

        // The flag and start time are written as soon as the vote is called, before any mayor has
        // signed.
        dataManager.setProvinceSeceding(nation.getUUID(), provinceName, true);
        dataManager.setProvinceSecessionStart(nation.getUUID(), provinceName, System.currentTimeMillis());

        String consentId = provinceName.toLowerCase() + "_secession";
        // Secession is always put to a vote, whatever the nation's wing, and the caller is stored
        // in the governor field.
        PendingProvinceConsent consent = new PendingProvinceConsent(
                consentId,
                ConsentActionType.SECESSION_VOTE,
                nation.getUUID(),
                provinceName,
                actor.getUUID(),
                townUuids,
                0.0,
                requiredMayors
        );
        pendingConsents.put(consentId, consent);

        notifySigners(requiredMayors, "§6[Province Consent] §eSecession vote called for province §e" + provinceName + "§e. Mayors must consent via §a/province consent " + consentId);
        chronicleLog("Province", "Secession vote called for province §e" + provinceName + "§a in §e" + nation.getName() + "§a.");
        return "§eSecession vote called for §b" + provinceName + "§e. All mayors must consent (§a/province consent " + consentId + "§e).";
    }

    // --- 9. CONSENT HANDLER ---
    public String signConsent(Player player, String consentId) {
        // Ids are stored lower-cased, so the lookup ignores case. Both "North_GovTax" and
        // "north_govtax" find the same request.
        PendingProvinceConsent consent = pendingConsents.get(consentId.toLowerCase());
        if (consent == null) return "§cNo pending provincial consent found with ID: §e" + consentId;
        // Anyone outside the set captured when the request was made is refused, even if they have
        // since become a mayor or governor.
        if (!consent.requiredSigners.contains(player.getUniqueId())) {
            return "§cYour signature is not required for this provincial action.";
        }
        // Set.add returns false when the UUID is already present, which detects a repeat signature
        // without a separate check.
        if (!consent.approvedSigners.add(player.getUniqueId())) {
            return "§eYou have already signed this consent request.";
        }

        if (consent.isComplete()) {
            // Removed before the action runs, so a request can be enacted at most once. If the
            // nation is gone, the request is dropped and nothing is applied.
            pendingConsents.remove(consentId.toLowerCase());
            Nation nation = TownyAPI.getInstance().getNation(consent.nationUuid);
            if (nation == null) return "§cNation no longer exists.";

            switch (consent.actionType) {
                case CREATE_PROVINCE -> {
                    // Creation uses the name, governor and towns captured when the request was
                    // made.
                    dataManager.saveProvince(consent.nationUuid, consent.provinceName, consent.governorUuid, consent.townUuids.stream().map(UUID::toString).toList());
                    broadcastNation(nation, "§6[Province] §aAll mayors consented! Province §b" + consent.provinceName + " §ahas been established!");
                }
                case GOVERNOR_TAX_CHANGE -> {
                    dataManager.setProvinceGovTax(consent.nationUuid, consent.provinceName, consent.proposedTax);
                    broadcastNation(nation, "§6[Province] §aAll mayors consented! Governor tax in §b" + consent.provinceName + " §ais now §e" + consent.proposedTax + "%§a.");
                }
                case NATION_OVERRIDE_TAX_CHANGE -> {
                    // A stored -1 clears the lock, and the broadcast then says Unlocked.
                    dataManager.setProvinceNationOverrideTax(consent.nationUuid, consent.provinceName, consent.proposedTax);
                    broadcastNation(nation, "§6[Province] §aGovernor & Mayors consented! Nation Override Tax in §b" + consent.provinceName + " §ais now §e" + (consent.proposedTax < 0.0 ? "Unlocked" : consent.proposedTax + "%") + "§a.");
                }
                case APPOINT_ROLE -> {
                    // Both fields are set by requestAppointRole, so this guard only matters for an
                    // APPOINT_ROLE request built without them.
                    if (consent.role != null && consent.targetResident != null) {
                        dataManager.setProvinceRole(consent.nationUuid, consent.provinceName, consent.role, consent.targetResident);
                        Resident target = TownyAPI.getInstance().getResident(consent.targetResident);
                        broadcastNation(nation, "§6[Province] §aAll mayors consented! §e" + (target != null ? target.getName() : "resident") + " §ais now §b" + consent.role + "§a of province §e" + consent.provinceName + "§a.");
                        chronicleLog("Province", nation.getName() + " appointed §e" + (target != null ? target.getName() : "resident") + "§a as §b" + consent.role + "§a of province §e" + consent.provinceName + "§a.");
                    }
                }
                case TOWN_MIGRATION -> {
                    if (!consent.townUuids.isEmpty()) {
                        UUID townUuid = consent.townUuids.get(0);
                        // The town's current province is read at signing time, not from when the
                        // move was requested.
                        String oldProvince = dataManager.getTownProvince(consent.nationUuid, townUuid);
                        if (oldProvince != null) {
                            List<String> oldTownIds = dataManager.getProvinceTownIds(consent.nationUuid, oldProvince);
                            // The town is removed from its old province before it is added to the
                            // new one. Doing it the other way round could leave the town listed in
                            // both provinces.
                            oldTownIds.remove(townUuid.toString());
                            dataManager.setProvinceTownIds(consent.nationUuid, oldProvince, oldTownIds);
                        }

                        List<String> newTownIds = dataManager.getProvinceTownIds(consent.nationUuid, consent.provinceName);
                        // Prevents a duplicate entry if the town is already listed in the target
                        // province.
                        if (!newTownIds.contains(townUuid.toString())) {
                            newTownIds.add(townUuid.toString());
                        }
                        dataManager.setProvinceTownIds(consent.nationUuid, consent.provinceName, newTownIds);
                        dataManager.clearTownPendingProvinceMove(townUuid);

                        Town town = TownyAPI.getInstance().getTown(townUuid);
                        broadcastNation(nation, "§6[Province] §aTown §e" + (town != null ? town.getName() : townUuid) + " §amoved to province §e" + consent.provinceName + "§a.");
                    }
                }
                case PROJECT_PROPOSE -> {
                    if (consent.projectId != null) {
                        // A treasury drained since the proposal keeps the request open without
                        // this last signature, so it can be signed again once funds are back.
                        if (dataManager.getProvinceTreasury(consent.nationUuid, consent.provinceName) < consent.proposedTax) {
                            consent.approvedSigners.remove(player.getUniqueId());
                            pendingConsents.put(consent.id, consent);
                            return "§cProvince treasury cannot afford §e$" + String.format("%.2f", consent.proposedTax) + "§c.";
                        }
                        // The status change and withdrawal happen only after the treasury check
                        // passes at signing time.
                        dataManager.setProvinceProject(consent.nationUuid, consent.provinceName, consent.projectId, "status", "APPROVED");
                        dataManager.withdrawProvinceTreasury(consent.nationUuid, consent.provinceName, consent.proposedTax);
                        broadcastNation(nation, "§6[Province] §aProject §e" + consent.projectId + " §aapproved and funded from treasury.");
                    }
                }
                case SPECIALIZATION_CHANGE -> {
                    if (consent.specialization != null) {
                        dataManager.setProvinceSpecialization(consent.nationUuid, consent.provinceName, consent.specialization);
                        dataManager.setProvinceSpecializationLastChanged(consent.nationUuid, consent.provinceName, System.currentTimeMillis());
                        broadcastNation(nation, "§6[Province] §aProvince §e" + consent.provinceName + " §aspecialization changed to §b" + consent.specialization + "§a.");
                    }
                }
                case SECESSION_VOTE -> {
                    // Finishing the vote clears the seceding flag, so a new vote can be called for
                    // the same province later.
                    dataManager.setProvinceSeceding(consent.nationUuid, consent.provinceName, false);
                    broadcastNation(nation, "§6[Province] §aAll mayors consented to secession of §e" + consent.provinceName + "§a! Civil war may follow.");
                    chronicleLog("Province", "Province §e" + consent.provinceName + " §ahas voted to secede from §e" + nation.getName() + "§a.");
                }
            }
            return "§aConsent complete! Action has been enacted.";
        } else {
            // Since approvedSigners is a subset of requiredSigners, this is the number still
            // missing. For example, 3 mayors with 1 signature leaves 2.
            int remaining = consent.requiredSigners.size() - consent.approvedSigners.size();
            return "§aSignature recorded! Waiting on §e" + remaining + " §amore official(s) to approve.";
        }
    }

    /**
     * Only drops the in-memory entry. A PROPOSED project record, a pending move mark or a seceding
     * flag written by the request method stays as it is.
     */
    public void cancelConsent(String consentId) {
        pendingConsents.remove(consentId.toLowerCase());
    }

    // --- 10. TAXATION LOOP ---
    public void tickProvinceTaxes() {
        // Intended to be called repeatedly. Each province is taxed at most once per 24 hours,
        // measured from its own last tax time.
        long now = System.currentTimeMillis();
        long dayMs = 24 * 60 * 60 * 1000L;

        for (Nation nation : TownyAPI.getInstance().getNations()) {
            for (String provName : dataManager.getProvinceNames(nation.getUUID())) {
                long lastTax = dataManager.getProvinceLastTaxTime(nation.getUUID(), provName);
                if ((now - lastTax) < dayMs) continue;

                // The timestamp is updated before the rate and governor checks, so a province with
                // a zero rate or no governor still starts a new 24-hour wait.
                dataManager.setProvinceLastTaxTime(nation.getUUID(), provName, now);

                double overrideTax = dataManager.getProvinceNationOverrideTax(nation.getUUID(), provName);
                double govTax = dataManager.getProvinceGovTax(nation.getUUID(), provName);
                // A locked override of 0 or more wins over the governor's rate, and a negative
                // override falls back to the governor tax.
                double effectiveRate = (overrideTax >= 0.0) ? overrideTax : govTax;

                // A rate of zero or less means nothing is collected, and no governor lookup is
                // made.
                if (effectiveRate <= 0.0) continue;

                UUID govUuid = dataManager.getProvinceGovernor(nation.getUUID(), provName);
                if (govUuid == null) continue;
                Resident governor = TownyAPI.getInstance().getResident(govUuid);
                if (governor == null) continue;

                double totalCollected = 0.0;
                for (UUID townUuid : getProvinceTownUuids(nation.getUUID(), provName)) {
                    Town town = TownyAPI.getInstance().getTown(townUuid);
                    if (town == null) continue;

                    double balance = town.getAccount().getHoldingBalance();
                    // Towns with an empty or negative balance are skipped, so they are never
                    // pushed further below zero.
                    if (balance <= 0.0) continue;

                    // The cut is a percentage of the current balance. A balance of 1000 at a rate
                    // of 10 gives 100.
                    double cut = balance * (effectiveRate / 100.0);
                    town.getAccount().withdraw(cut, "Provincial tax to " + provName);
                    totalCollected += cut;
                }

                if (totalCollected > 0.0) {
                    // 10% goes into the Province Treasury for projects automatically
                    double treasuryShare = totalCollected * 0.10;
                    double governorShare = totalCollected - treasuryShare;
                    
                    dataManager.depositProvinceTreasury(nation.getUUID(), provName, treasuryShare);
                    governor.getAccount().deposit(governorShare, "Provincial tax revenue from " + provName);

                    // Offline governors still receive the deposit. Only the message is skipped.
                    Player govPlayer = Bukkit.getPlayer(govUuid);
                    if (govPlayer != null && govPlayer.isOnline()) {
                        govPlayer.sendMessage(String.format("§6[Province] §aCollected §e$%.2f §ain provincial taxes from §b%s§a. §e$%.2f §awent to the province treasury.", totalCollected, provName, treasuryShare));
                    }
                }
            }
        }
    }

    /**
     * Returns the tax reduction multiplier for a specialization.
     */
    public double getSpecializationTaxReduction(String specialization) {
        // Unknown names and "NONE" fall to 0.0. A null argument throws NullPointerException,
        // because Java string switches do not accept null.
        return switch (specialization) {
            case "AGRICULTURE" -> 0.05; // 5% tax reduction
            case "MINING" -> 0.05;      // 5% reduction
            case "TRADE" -> 0.10;       // 10% reduction
            case "MILITARY" -> 0.00;    // no tax reduction
            default -> 0.00;
        };
    }

    /**
     * Returns the upkeep reduction percentage for a specialization.
     */
    public double getSpecializationUpkeepReduction(String specialization) {
        // Only MINING and MILITARY lower upkeep. Any other name, including "NONE", gives 0.0.
        return switch (specialization) {
            case "MINING" -> 0.10; // 10% cheaper upkeep
            case "MILITARY" -> 0.05; // 5% cheaper upkeep
            default -> 0.00;
        };
    }

    // --- 11. STATUS VIEWER ---
    public void sendProvinceStatusScreen(Player viewer, Nation nation, String provinceName) {
        UUID govUuid = dataManager.getProvinceGovernor(nation.getUUID(), provinceName);
        // A missing governor UUID or an unknown resident both display as "None" below.
        Resident gov = (govUuid != null) ? TownyAPI.getInstance().getResident(govUuid) : null;
        double govTax = dataManager.getProvinceGovTax(nation.getUUID(), provinceName);
        double overrideTax = dataManager.getProvinceNationOverrideTax(nation.getUUID(), provinceName);
        List<UUID> townIds = getProvinceTownUuids(nation.getUUID(), provinceName);
        String specialization = dataManager.getProvinceSpecialization(nation.getUUID(), provinceName);
        double treasury = dataManager.getProvinceTreasury(nation.getUUID(), provinceName);

        List<String> townNames = new ArrayList<>();
        for (UUID id : townIds) {
            Town t = TownyAPI.getInstance().getTown(id);
            // Towns that no longer resolve in Towny are left out of the list and the member count.
            if (t != null) townNames.add(t.getName());
        }

        viewer.sendMessage("§6.oOo.___________.[ §eProvince: " + provinceName + " §6].___________.oOo.");
        viewer.sendMessage("§2Nation: §a" + nation.getName() + " §8| §2Ideology Wing: §b" + dataManager.getIdeology(nation.getUUID()).getWing().getDisplayName());
        viewer.sendMessage("§2Governor: §a" + (gov != null ? gov.getName() : "None"));
        viewer.sendMessage("§2Province Roles:");
        for (String role : PROVINCE_ROLES) {
            // Every role in PROVINCE_ROLES is listed, showing "None" when no holder is stored or
            // the holder cannot be resolved.
            UUID roleUuid = dataManager.getProvinceRole(nation.getUUID(), provinceName, role);
            Resident roleResident = roleUuid != null ? TownyAPI.getInstance().getResident(roleUuid) : null;
            viewer.sendMessage("  §7" + role.replace("_", " ") + ": §a" + (roleResident != null ? roleResident.getName() : "None"));
        }
        // Uses the same rule as the tax loop: a value of 0 or more means the nation leader has
        // locked the rate.
        if (overrideTax >= 0.0) {
            viewer.sendMessage("§2Provincial Tax: §c" + overrideTax + "% §7(Locked by Nation Leader)");
        } else {
            viewer.sendMessage("§2Provincial Tax: §e" + govTax + "% §7(Set by Governor, Max 50%)");
        }
        viewer.sendMessage("§2Specialization: §b" + specialization);
        viewer.sendMessage("§2Province Treasury: §e$" + String.format("%.2f", treasury));
        viewer.sendMessage("§2Member Towns (" + townNames.size() + "): §f" + (townNames.isEmpty() ? "None" : String.join(", ", townNames)));
    }

    // --- HELPERS ---
    private void notifySigners(Set<UUID> signers, String msg) {
        // Only online players receive the notice. Offline signers must learn the id another way
        // before they can sign.
        for (UUID id : signers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) p.sendMessage(Component.text(msg));
        }
    }

    private List<UUID> getProvinceTownUuids(UUID nationUuid, String provinceName) {
        // Stored ids are parsed back into UUIDs. A malformed stored string would throw
        // IllegalArgumentException from UUID.fromString.
        return dataManager.getProvinceTownIds(nationUuid, provinceName).stream().map(UUID::fromString).toList();
    }

    private void broadcastNation(Nation nation, String msg) {
        // Sends to every online resident of the nation, whether or not they live in the province
        // concerned.
        for (Resident res : nation.getResidents()) {
            Player p = Bukkit.getPlayer(res.getUUID());
            if (p != null && p.isOnline()) p.sendMessage(Component.text(msg));
        }
    }

    /**
     * Sends the message to the plugin's chronicle manager under the given type. Every call in this
     * class uses the type "Province".
     */
    private void chronicleLog(String type, String message) {
        plugin.getChronicleManager().logEvent(type, message);
    }
}
