"""The game's text tables (archive /10). '^' breaks a line, '|' splits a menu label in two."""

UI = {
    0: "Main menu", 1: "New game", 2: "Continue", 3: "Select level", 4: "Options",
    5: "High scores", 6: "Help", 7: "About", 8: "Exit", 9: "Press 5",
    10: "Level", 11: "Resume", 12: "Restart", 13: "Are you sure?", 14: "Exit the game?",
    15: "Yes", 16: "No", 20: "Next", 21: "Enable music?", 24: "Music",
    26: "Store", 28: "Quit to the main menu?", 29: "Your progress will be lost.^Go on?",
    30: "Try again?", 31: "Store",
    32: "World 1", 33: "World 2", 34: "World 3",
    37: "Press 5 to go on",
    38: "A prince, a city^and its towers", 39: "The gate has fallen.^The prince climbs alone.",
    40: "Seven levels^stand between him^and the throne room.",
    41: "Made with care", 42: "Start this world over?^Its progress will be lost.",
    43: "You fell", 44: "Controls", 45: "Tips",
    46: "4 or left moves left.^6 or right moves right.^Hold a direction to run.",
    47: "2 or up jumps.^1 and 3 jump left^and right.",
    48: "5 or fire attacks.^Press it again for^a combo.",
    49: "8 or down guards.^Near enemies stagger^while you guard.",
    50: "On a ladder, 2 climbs^up and 8 climbs down.",
    51: "8 picks up a crate.^5 throws it; the meter^sets its strength.",
    52: "Hold 5 at a lever to^fill its gauge and^open the gate.",
    53: "0 swaps to your^companion and back.",
    54: "The companion aims^with 5, 2 and 8, and^throws with 5 again.",
    55: "The left soft key^pauses the game.",
    56: "Gems count on the top^right. Potions heal.^Stars make you stronger.",
    57: "Touch the screen around^the hero to move, jump^and attack.",
    58: "Checkpoints keep your^place when you fall.",
    59: "Three stars lengthen^your health bar.",
    60: "Spikes and deep falls^are deadly.",
    61: "Beat the boss to^open a locked exit.",
    62: "Finish fast for^a time bonus.",
    63: "Finish all seven levels^to open the next world.",
    64: "You have finished^the world!^Visit the store?",
    65: "Enemies", 66: "Restarts", 67: "Gems", 68: "Time", 70: "Total",
    72: "Companion", 73: "Prince", 74: "Select world", 75: "Reset progress",
    80: "Sound", 83: "Extra", 84: "EN", 85: "Swap", 86: "Swap back",
}

CREDITS = ["Version X.X.X^^A game for^MIDP 2.0 phones^^Code, art and text^by the developers^^Thanks for playing!"]

LEVEL_NAMES = ["The outer wall", "The moat road", "The gardens", "The armoury",
               "The tower", "The barracks", "The throne room"]

LEVEL_INTROS = [
    "The city wall is^held by soldiers.^Climb its ladders^and find the way in.",
    "The moat road is^lined with spikes.^A star lies ahead.",
    "Your companion waits^in the gardens.^Together you can^open the way.",
    "The armoury is guarded^by its keeper.^Levers and crates^will help you.",
    "The tower floods^with fire.^Climb fast!",
    "The barracks hold the^captain of the guard.",
    "The usurper waits^on the throne.",
]

# Banners: two lines a level (2 * level, 2 * level + 1); hints from 14.
BANNERS = []
for n, name in enumerate(LEVEL_NAMES):
    BANNERS += ["Level %d" % (n + 1), name]
HINTS = [
    "Climb ladders^with 2 and 8.",
    "Attack soldiers^with 5.",
    "Take the potion^to heal.",
    "Checkpoints keep^your place.",
    "Mind the spikes!",
    "The star makes^you stronger.^Collect three to^lengthen your bar.",
    "Press 0 to swap to^your companion.",
    "Hold 5 at the lever.",
    "Pick up the crate^with 8.",
    "The door is locked^until the keeper falls.",
    "Climb! The fire rises.",
    "The tower top.^The way out is here.",
]

DIALOGUES = [
    ["1Soldiers on the wall.", "1I must get inside."],
    ["1The moat road.", "1Spikes everywhere."],
    ["2You made it!", "1Cover me.^The switch is ahead.", "2Leave it to me.^I will aim from here.",
     "3Who goes there?", "1Go, now!"],
    ["3None pass the armoury.", "1We will see."],
    ["1The fire rises!"],
    ["3The captain stands^before you.", "1Step aside.", "3Never!",
     "3I yield... go on.", "2The throne room^is near."],
    ["3So you have come.", "1The city is free.", "3Not while I stand!",
     "1It is over.", "2The prince is home.", "2The city is yours."],
]


def tables():
    ui = [UI.get(i, "") for i in range(87)]
    return [ui, CREDITS, LEVEL_NAMES + LEVEL_INTROS, BANNERS + HINTS] + DIALOGUES
