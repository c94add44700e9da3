# Run as the doctor who emptied stash box in3 (Stashes.finish), at their position.
tag @s add found_in3
say found what stash in3 held.
