# Starts a round (the lobby's `start` action runs this from the player who pressed it).
# The mod counts a round as running while maniac_cure $game_active is 1; doctors are the players tagged
# doctor and in_game; NightMods reads the round number from psih $round. The maniac's spawn rolls the night, so it
# comes before the start event, which carries the night's modes to the clients' intro.
scoreboard players set $game_active maniac_cure 1
scoreboard players add $round psih 1
tag @a add doctor
tag @a add in_game
gamemode adventure @a
tp @a 72.5 6 71.5
psihmaniac spawn
psihui event start @a
